/*
 * Shows update and notice popups for the update checker. installUpdatePresenters hands three
 * lambdas to AppUpdateChecker, which later calls them with an activity and either a server row or
 * a notice list. Both update paths get their state from AppUpdateChecker.computeState and split
 * its log text with UpdateCopyParser. Forced updates, forced-shown optional updates and optional
 * logs with two or more entries use the shared showHero card, while other optional updates go to
 * UpdateBanner. Choices persist in the "app" SharedPreferences file, and the download and exit
 * helpers share AppUpdateChecker.forceActive.
 */
package com.melneto.mstojs2.ui

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.melneto.mstojs2.R
import com.melneto.mstojs2.net.AppUpdateChecker

/**
 * Holds no fields of its own; the only state is in AppUpdateChecker fields and SharedPreferences,
 * so every function works from whatever activity it is given.
 */
object UpdateDialog {

    /** 注册到 [AppUpdateChecker]。 */
    fun installUpdatePresenters() {
        // Each call assigns the same three lambdas again, so calling this more than once gives the
        // same result.
        AppUpdateChecker.forcePresenter = { activity, row ->
            showForceDialog(activity, row)
        }
        AppUpdateChecker.optionalPresenter = { activity, row, forceShow ->
            showOptionalDialog(activity, row, forceShow)
        }
        AppUpdateChecker.noticePresenter = { activity, notices, forceShow ->
            showNoticeDialog(activity, notices, forceShow)
        }
    }

    // ---- 强制更新 ----
    private fun showForceDialog(activity: Activity, row: Map<String, Any?>): Dialog {
        val state = AppUpdateChecker.computeState(activity, row)
        // An empty or blank log parses to an empty list, and showHero then shows its fallback
        // sentence in place of rows.
        val items = UpdateCopyParser.parse(state.log)
        // Only the forced path passes onExit, so only here does the secondary button end the
        // process.
        return showHero(
            activity = activity,
            versionName = state.latestVName,
            items = items,
            force = true,
            onUpdate = { openDownload(activity, state.url) },
            onExit = { exitApp(activity) },
            notiUrl = state.notiUrl,
        )
    }

    // ---- 自愿更新 ----
    private fun showOptionalDialog(activity: Activity, row: Map<String, Any?>, forceShow: Boolean) {
        val state = AppUpdateChecker.computeState(activity, row)
        val items = UpdateCopyParser.parse(state.log)
        val prefs = activity.getSharedPreferences("app", Context.MODE_PRIVATE)
        // A missing key and a null result both become an empty string, which never counts as
        // ignored because isIgnored also needs a non-blank version.
        val ignoredVersion = prefs.getString("ignored_update_version", "") ?: ""
        // Ignoring targets one exact version: a stored "2.1.0" with latestVName "2.1.0" gives
        // true, but a later "2.2.0" gives false.
        val isIgnored = state.latestVName.isNotBlank() && ignoredVersion == state.latestVName

        // The card is chosen when the caller forces it or the log gives two or more items. "fix
        // A;fix B" gives two items and the card, while "fix A" alone goes to the banner.
        if (forceShow || UpdateCopyParser.prefersHeroList(state.log)) {
            showHero(
                activity = activity,
                versionName = state.latestVName,
                items = items,
                force = false,
                onUpdate = { openDownload(activity, state.url) },
                onLater = {},
                onExit = null,
                onIgnore = if (state.latestVName.isBlank()) null else fun() {
                    if (isIgnored) {
                        prefs.edit().remove("ignored_update_version").apply()
                    } else {
                        prefs.edit().putString("ignored_update_version", state.latestVName).apply()
                    }
                },
                ignoredAlready = isIgnored,
                notiUrl = state.notiUrl,
            )
            return
        }

        // The banner gets only the first parsed item, or null when the log is empty or blank.
        UpdateBanner.showOn(
            activity = activity,
            versionName = state.latestVName,
            first = items.firstOrNull(),
            notiUrl = state.notiUrl,
            onUpdate = { openDownload(activity, state.url) },
        )
    }

    // ---- Notice 通告 ----
    private fun showNoticeDialog(activity: AppCompatActivity, notices: List<Map<String, Any?>>, @Suppress("UNUSED_PARAMETER") forceShow: Boolean) {
        // first() throws on an empty list, so the checker must pass at least one notice. The first
        // one is shown in full and the rest as history links.
        val first = notices.first()
        // firstStr tries two keys for each field. A missing title or content becomes empty here,
        // while a missing URL stays null and hides the details button.
        val title   = AppUpdateChecker.firstStr(first, "title", "NotiTitle") ?: ""
        val content = AppUpdateChecker.firstStr(first, "content", "NotiContent") ?: ""
        val notiUrl = AppUpdateChecker.firstStr(first, "url", "NotiUrl")
        val displayTitle = title.ifBlank { "公告" }

        // 颜色（深色/浅色配色）
        val night = UiUtils.isNight(activity)
        // Colors are fixed ARGB literals chosen by night mode rather than read from the theme.
        val colorTitle   = if (night) 0xFFE8E8E8.toInt() else 0xFF222222.toInt()
        val colorHint    = if (night) 0xFF9A9A9A.toInt() else 0xFF888888.toInt()
        val colorBody    = if (night) 0xFF8A8A8A.toInt() else 0xFF666666.toInt()
        val colorItem    = if (night) 0xFF6FB3FF.toInt() else 0xFF1565C0.toInt()
        val colorDash    = if (night) 0xFF333333.toInt() else 0xFFE0E0E0.toInt()

        val ll = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        val sv = ScrollView(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These paddings are raw pixels, unlike the hero card, which converts its sizes
            // through dp().
            setPadding(40, 16, 40, 16)
        }

        // 内容
        val tvContent = TextView(activity).apply {
            // When content is blank, the title fills the body so the text view is never empty.
            text = content.ifBlank { displayTitle }
            textSize = 15f
            setTextColor(colorTitle)
            setLineSpacing(4f, 1.1f)
        }
        ll.addView(tvContent)

        // 其他通告
        if (notices.size > 1) {
            ll.addView(View(activity).apply {
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).also {
                    it.topMargin = 24; it.bottomMargin = 12
                }
                setBackgroundColor(colorDash)
            })
            ll.addView(TextView(activity).apply {
                text = "历史公告"
                textSize = 13f
                setTextColor(colorHint)
            })
            // Starts at 1 because index 0 is already shown as the main content above.
            for (i in 1 until notices.size) {
                val n = notices[i]
                val nTitle = AppUpdateChecker.firstStr(n, "title", "NotiTitle") ?: ""
                val nTitleSafe = nTitle.ifBlank { "公告" }
                val nContent  = AppUpdateChecker.firstStr(n, "content", "NotiContent") ?: ""
                ll.addView(TextView(activity).apply {
                    text = "· $nTitleSafe"
                    textSize = 14f
                    setTextColor(colorItem)
                    setPadding(0, 12, 0, 4)
                    isClickable = true
                    isFocusable = true
                    // Tapping an entry opens its own AlertDialog on top of the notice dialog,
                    // which stays open underneath.
                    setOnClickListener {
                        AlertDialog.Builder(activity)
                            .setTitle(nTitleSafe)
                            .setMessage(nContent.ifBlank { nTitleSafe })
                            .setPositiveButton("我知道了", null)
                            .show()
                    }
                })
                if (nContent.isNotBlank()) {
                    ll.addView(TextView(activity).apply {
                        // Preview truncation: 100 characters show the first 60 plus an ellipsis,
                        // while exactly 60 show in full with no ellipsis.
                        text = nContent.take(60) + if (nContent.length > 60) "…" else ""
                        textSize = 12f
                        setTextColor(colorBody)
                        setPadding(0, 0, 0, 8)
                    })
                }
            }
        }

        sv.addView(ll)

        // Only the positive button marks the notice read, storing displayTitle and content joined
        // by "|". Back, an outside tap or the details button store nothing.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(displayTitle)
            .setView(sv)
            .setCancelable(true)
            .setPositiveButton("我知道了") { _, _ ->
                // 标记已读
                activity.getSharedPreferences("app", Context.MODE_PRIVATE)
                    .edit().putString("noti_read_key", "$displayTitle|$content").apply()
            }
            .apply {
                if (!notiUrl.isNullOrBlank()) {
                    setNegativeButton("查看详情") { _, _ -> openBrowser(activity, notiUrl) }
                }
            }
        // The dialog is created but not shown here; that is left to showSkinned.
        showSkinned(dialog.create())
    }

    // ============================================================
    // 公共 Hero 弹窗（用于强制更新 / 自愿更新列表版）
    // ============================================================

    data class UpdateItem(val title: String, val subtitle: String)

    /**
     * 基于 `dialog_update_hero` 布局的更新弹窗。
     */
    fun showHero(
        activity: Activity,
        versionName: String,
        items: List<UpdateItem>,
        force: Boolean,
        onUpdate: () -> Unit,
        onLater: (() -> Unit)? = null,
        onExit: (() -> Unit)? = null,
        onIgnore: (() -> Unit)? = null,
        ignoredAlready: Boolean = false,
        notiUrl: String? = null,
    ): Dialog {
        val inflater = LayoutInflater.from(activity)
        /**
         * Inflating with a null parent drops the root's XML layout params. The window is sized to
         * full screen later through setLayout.
         */
        val root = inflater.inflate(R.layout.dialog_update_hero, null) as FrameLayout

        val card = root.findViewById<LinearLayout>(R.id.update_card)
        val head = root.findViewById<FrameLayout>(R.id.update_hero_head)
        val deco1 = root.findViewById<View>(R.id.update_hero_deco1)
        val deco2 = root.findViewById<View>(R.id.update_hero_deco2)
        val iconBox = root.findViewById<FrameLayout>(R.id.update_hero_icon_box)
        val iconView = root.findViewById<ImageView>(R.id.update_hero_icon)
        val verText = root.findViewById<TextView>(R.id.update_hero_ver)
        val titleText = root.findViewById<TextView>(R.id.update_hero_title)
        val listScroll = root.findViewById<ScrollView>(R.id.update_list_scroll)
        val listContainer = root.findViewById<LinearLayout>(R.id.update_list)
        val btnPrimary = root.findViewById<MaterialButton>(R.id.update_btn_primary)
        val btnSecondary = root.findViewById<MaterialButton>(R.id.update_btn_secondary)
        val btnBrowse = root.findViewById<MaterialButton>(R.id.update_btn_browse)
        val btnTertiary = root.findViewById<MaterialButton>(R.id.update_btn_tertiary)

        val primary = ThemeManager.primaryColor(activity)
        val onPrimary = ThemeManager.onPrimaryColor(activity)
        val cardBg = ThemeManager.backgroundColor(activity)
        val onCard = ThemeManager.onColor(cardBg)

        // 卡片背景与圆角
        card.background = GradientDrawable().apply {
            // dp() rounds to the nearest pixel: at density 2.75, 28dp gives 28*2.75+0.5 = 77.5,
            // which truncates to 77.
            cornerRadius = activity.dp(28).toFloat()
            setColor(cardBg)
        }
        /**
         * Clipping to the outline makes children such as the colored header follow the rounded
         * corners of this background.
         */
        card.clipToOutline = true
        card.elevation = activity.dp(8).toFloat()

        // 头部主色背景
        head.setBackgroundColor(primary)

        // 装饰圈：白色低 alpha
        deco1.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(Color.WHITE, 0.14f))
        }
        deco2.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(withAlpha(Color.WHITE, 0.10f))
        }

        iconBox.background = GradientDrawable().apply {
            cornerRadius = activity.dp(12).toFloat()
            setColor(withAlpha(Color.WHITE, 0.22f))
        }
        iconView.setColorFilter(onPrimary)

        verText.setTextColor(withAlpha(onPrimary, 0.9f))
        verText.text = if (force) "重要更新 · 请更新后继续使用" else "新版本已就绪"
        titleText.setTextColor(onPrimary)
        /**
         * A blank version falls back to a generic headline. Otherwise "2.1.0" becomes "v2.1.0"
         * followed by the fixed suffix.
         */
        titleText.text = if (versionName.isNullOrBlank()) "全新版本上线"
                         else "v${versionName} 全新上线"

        // 列表项
        listContainer.removeAllViews()
        if (items.isEmpty()) {
            listContainer.addView(TextView(activity).apply {
                text = "已为您准备好新版本，建议尽快更新以获得更好体验。"
                textSize = 13.5f
                setTextColor(withAlpha(onCard, 0.78f))
                setLineSpacing(activity.dp(3).toFloat(), 1f)
            })
        } else {
            // Rows are numbered from 1 for display, so the first item shows badge "1".
            items.forEachIndexed { idx, it ->
                listContainer.addView(buildRow(activity, idx + 1, it, primary, onCard))
            }
        }
        // 列表过高时限制滚动区域高度
        listScroll.post {
            // Runs after layout so listContainer.height is measured. Content taller than 236dp
            // caps the scroll view at that height so it scrolls; shorter content keeps the XML
            // height.
            val maxHeight = activity.dp(236)
            if (listContainer.height > maxHeight) {
                val lp = listScroll.layoutParams
                lp.height = maxHeight
                listScroll.layoutParams = lp
            }
        }

        btnPrimary.text = "立即更新"
        btnPrimary.setBackgroundColor(primary)
        btnPrimary.setTextColor(onPrimary)
        /**
         * This button never dismisses the dialog; openDownload decides whether the process ends.
         */
        btnPrimary.setOnClickListener { onUpdate() }

        btnSecondary.visibility = View.VISIBLE
        btnSecondary.setTextColor(primary)
        if (force) {
            btnSecondary.text = "退出应用"
            // In forced mode the listener is set here because it needs no dialog reference. onExit
            // is nullable, and a null value leaves the button doing nothing.
            btnSecondary.setOnClickListener { onExit?.invoke() }
        } else {
            btnSecondary.text = "以后再说"
        }

        if (!notiUrl.isNullOrBlank()) {
            btnBrowse.visibility = View.VISIBLE
            btnBrowse.setTextColor(primary)
            btnBrowse.setOnClickListener { openBrowser(activity, notiUrl) }
        }

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(root)
        /**
         * Forced dialogs cannot be cancelled. Outside-touch cancel is off in both modes, and in
         * the optional case a tap outside is handled by the root click listener below.
         */
        dialog.setCancelable(!force)
        dialog.setCanceledOnTouchOutside(false)
        /**
         * Returning true consumes Back and Escape only when forced. Otherwise false lets the
         * default cancel run.
         */
        dialog.setOnKeyListener { _, keyCode, _ ->
            force && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)
        }

        if (!force) {
            // Replaces the secondary listener now that the dialog exists; dismiss runs before the
            // callback.
            btnSecondary.setOnClickListener { dialog.dismiss(); onLater?.invoke() }
            // After setLayout the root fills the window, so taps that reach it dismiss the dialog
            // the same way the later button does.
            root.setOnClickListener { dialog.dismiss(); onLater?.invoke() }
            if (onIgnore != null) {
                btnTertiary.visibility = View.VISIBLE
                btnTertiary.setTextColor(primary)
                btnTertiary.text = if (ignoredAlready) "取消忽略此版本" else "忽略此版本"
                // ignoredAlready only changes the label; the toggle logic lives in the onIgnore
                // the caller passes.
                btnTertiary.setOnClickListener { dialog.dismiss(); onIgnore() }
            }
        }

        dialog.show()
        /**
         * Window settings are applied after show(). The transparent background and MATCH_PARENT
         * size let the XML card draw over a dim of 0.80 when forced and 0.62 otherwise.
         */
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(if (force) 0.80f else 0.62f)
            clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }
        return dialog
    }

    /**
     * Builds one row: a 26dp rounded badge with the index in the accent color on a 14% tint, then
     * a weighted column in the remaining width with an optional bold title and a 70% subtitle.
     * Empty parts are left out.
     */
    private fun buildRow(ctx: Context, idx: Int, item: UpdateItem, accent: Int, onCard: Int): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, ctx.dp(14))
        }
        row.addView(TextView(ctx).apply {
            text = idx.toString()
            gravity = Gravity.CENTER
            textSize = 12.5f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(accent)
            background = GradientDrawable().apply {
                cornerRadius = ctx.dp(8).toFloat()
                setColor(withAlpha(accent, 0.14f))
            }
        }, LinearLayout.LayoutParams(ctx.dp(26), ctx.dp(26)).also {
            it.marginEnd = ctx.dp(12)
        })

        val tv = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        if (item.title.isNotEmpty()) {
            tv.addView(TextView(ctx).apply {
                text = item.title
                textSize = 13.5f
                typeface = Typeface.DEFAULT_BOLD
                setTextColor(onCard)
            })
        }
        if (item.subtitle.isNotEmpty()) {
            tv.addView(TextView(ctx).apply {
                text = item.subtitle
                textSize = 12.5f
                setTextColor(withAlpha(onCard, 0.7f))
                setLineSpacing(ctx.dp(2).toFloat(), 1f)
            })
        }
        row.addView(tv, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        return row
    }

    private fun openBrowser(ctx: Context, url: String) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            // Any exception from startActivity, such as no app to handle the URL, becomes a short
            // toast.
            Toast.makeText(ctx, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openDownload(ctx: Context, url: String) {
        // 无下载地址时直接退出
        if (url.isBlank()) {
            // A blank URL ends the process even for an optional update.
            exitApp(ctx)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            ctx.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // Only ActivityNotFoundException is caught here, whereas openBrowser catches any
            // Exception.
            Toast.makeText(ctx, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
        // Whether the launch succeeds or fails, an active forced update still ends the process
        // afterwards.
        if (AppUpdateChecker.forceActive) {
            exitApp(ctx)
        }
    }

    private fun exitApp(ctx: Context) {
        // The flag is cleared before the process kills itself.
        AppUpdateChecker.forceActive = false
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun Context.dp(v: Int): Int =
        (v * resources.displayMetrics.density + 0.5f).toInt()

    private fun withAlpha(color: Int, alpha: Float): Int {
        // alpha 0.14 gives (0.14*255).toInt() = 35, so Color.WHITE becomes 0x23FFFFFF. Values
        // outside 0..1 are clamped first, and the source color's alpha is always replaced.
        val a = (alpha.coerceIn(0f, 1f) * 255).toInt()
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    /**
     * 更新说明解析器；按分号拆成结构化条目
     */
    object UpdateCopyParser {
        /**
         * Splits on either an ASCII semicolon or a full-width semicolon.
         */
        private val SPLIT_RE = Regex("[;；]")
        /**
         * Matches a leading bracketed title in full-width or ASCII brackets, which may be mixed.
         * The title is captured lazily and the remainder becomes the subtitle.
         */
        private val BRACKET_RE = Regex("^[【\\[](.*?)[】\\]]\\s*(.*)$")

        fun parse(raw: String?): List<UpdateItem> {
            if (raw.isNullOrBlank()) return emptyList()
            // Example: "[New] Dark mode; fix crash;" gives "[New] Dark mode" and "fix crash", and
            // the trailing empty piece is dropped.
            val parts = raw.split(SPLIT_RE).map { it.trim() }.filter { it.isNotEmpty() }
            // "[New] Dark mode" becomes title "New" with subtitle "Dark mode", and "fix crash"
            // becomes an untitled item. The final filter drops "[]", since both of its fields are
            // empty.
            return parts.map { part ->
                val m = BRACKET_RE.find(part)
                if (m != null) {
                    UpdateItem(m.groupValues[1].trim(), m.groupValues[2].trim())
                } else {
                    UpdateItem("", part)
                }
            }.filter { it.title.isNotEmpty() || it.subtitle.isNotEmpty() }
        }

        /**
         * Parses the text again. "a;;b" counts as two items because empty pieces are removed
         * before counting.
         */
        fun prefersHeroList(raw: String?): Boolean = parse(raw).size >= 2
    }
}

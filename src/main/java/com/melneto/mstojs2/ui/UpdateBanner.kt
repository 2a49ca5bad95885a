/*
 * Slides a dismissible update card down from the top of an activity's content frame and later
 * slides it away. showOn removes any card still found by its tag, then inflates and colors a new
 * one and adds it above the other content. The card animates in once it is attached. The update,
 * browse and close clicks, plus a delayed callback on the shared main-thread handler keyed by the
 * panel, all lead into dismiss. A BannerState made per banner lets dismissal run only once,
 * whichever of these fires first.
 */
package com.melneto.mstojs2.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.button.MaterialButton
import com.melneto.mstojs2.R

/**
 * 顶部横幅（Banner）更新提示。
 *
 * 以浮动卡片的形式从顶部滑入，15 秒后自动收起。
 * 提供「更新」主操作，以及可选的浏览链接按钮。
 */
object UpdateBanner {

    private const val TAG = "update_banner"
    /**
     * The delay is counted on the uptime clock, because postAtTime compares against
     * SystemClock.uptimeMillis.
     */
    private const val AUTO_HIDE_MS = 15_000L
    /**
     * One main-looper handler serves every banner, and the panel passed as token tells their
     * callbacks apart.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 显示更新横幅。
     * @param activity 宿主 Activity
     * @param versionName 最新版本号（展示）
     * @param first 第一条通知（用作摘要补充）
     * @param notiUrl 链接 URL（无则隐藏按钮）
     * @param onUpdate 点击「更新」时执行
     */
    fun showOn(
        activity: Activity,
        versionName: String,
        first: UpdateDialog.UpdateItem?,
        notiUrl: String? = null,
        onUpdate: () -> Unit
    ) {
        // Without a window, a decor view or the content frame there is nowhere to attach the card,
        // so the call does nothing.
        val rootWindow = activity.window ?: return
        val decor = rootWindow.decorView ?: return
        val content = decor.findViewById<ViewGroup>(android.R.id.content) ?: return

        // 移除旧横幅
        content.findViewWithTag<View>(TAG)?.let { content.removeView(it) }

        // 加载横幅布局
        val panel = LayoutInflater.from(activity).inflate(
            R.layout.view_update_banner, content, false
        )
        // The next call finds and removes this panel through this tag.
        panel.tag = TAG

        // 查控件
        val card = panel.findViewById<LinearLayout>(R.id.banner_card)
        val iconView = panel.findViewById<ImageView>(R.id.banner_icon)
        val titleV = panel.findViewById<TextView>(R.id.banner_title)
        val descV = panel.findViewById<TextView>(R.id.banner_desc)
        val btnUpdate = panel.findViewById<MaterialButton>(R.id.banner_update)
        val btnBrowse = panel.findViewById<MaterialButton>(R.id.banner_browse)
        val btnClose = panel.findViewById<ImageButton>(R.id.banner_close)

        // ── 主题着色 ──
        val accent = ThemeManager.accentColor(activity)
        val bgColor = ThemeManager.backgroundColor(activity)
        // onBg is the foreground color ThemeManager derives from the card background; it is reused
        // below at lower alpha for the description and close icon.
        val onBg = ThemeManager.onColor(bgColor)

        // 卡片背景
        val cardBg = GradientDrawable().apply {
            cornerRadius = dp(activity, 16).toFloat()
            setColor(bgColor)
        }
        card.background = cardBg

        // 图标着色
        iconView.setColorFilter(accent)

        // 标题
        titleV.setTextColor(onBg)
        titleV.text = if (versionName.isBlank()) "新版本可用" else "新版本 v$versionName 可用"

        // 描述
        descV.setTextColor(withAlpha(onBg, 0.72f))
        // With no item the text is a fixed line; if title and subtitle are both non-empty they are
        // joined with " · "; otherwise the title, or else the subtitle even if it is empty.
        descV.text = when {
            first == null -> "更新包已就绪，点「更新」即可体验新功能"
            first.title.isNotEmpty() && first.subtitle.isNotEmpty() ->
                first.title + " · " + first.subtitle
            first.title.isNotEmpty() -> first.title
            else -> first.subtitle
        }

        // 按钮着色
        btnUpdate.setTextColor(accent)
        btnBrowse.setTextColor(accent)
        btnClose.setColorFilter(withAlpha(onBg, 0.7f))

        // 浏览按钮（URL 可用时才显示）
        val hasUrl = !notiUrl.isNullOrBlank()
        // The button is only made visible here; without a URL it keeps the visibility set in the
        // layout.
        if (hasUrl) btnBrowse.visibility = View.VISIBLE

        // ── 初始位置：隐藏到屏幕上方外 ──
        panel.translationY = -dp(activity, 160).toFloat()

        // 放到最上层
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP
            val sbh = statusBarHeight(activity)
            // At density 2 with a 24px status bar the top margin is 24 + 12 = 36px.
            topMargin = sbh + dp(activity, 6)
        }
        content.addView(panel, lp)

        // 触发入场动画
        panel.post { slideIn(panel) }

        // All dismiss paths of this banner share this state.
        val state = BannerState()

        // 主操作：更新
        btnUpdate.setOnClickListener {
            dismissBanner(state, panel, activity)
            // The exit animation is already running when onUpdate is called.
            onUpdate.invoke()
        }

        // 打开链接
        if (hasUrl) {
            btnBrowse.setOnClickListener {
                // hasUrl proved notiUrl is non-blank, so it is non-null here.
                openUrlAndDismiss(activity, notiUrl!!, state, panel, btnBrowse)
            }
        }

        // 关闭按钮
        btnClose.setOnClickListener {
            dismissBanner(state, panel, activity)
        }

        // 自动收起（以 panel 为 token，手动收起时一并取消）
        handler.postAtTime({ dismissOnTap(state, panel, activity, button = btnClose) }, panel,
            SystemClock.uptimeMillis() + AUTO_HIDE_MS)
    }

    // ─── 入场 / 出场动画 ──────────────────────────────────────

    private fun slideIn(panel: View) {
        // Drops the card to its laid-out position over 280 ms, slowing near the end.
        panel.animate()
            .translationY(0f)
            .setDuration(280)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    private fun dismissBanner(state: BannerState, panel: View, activity: Activity) =
        dismiss(state, panel, activity)

    private fun dismiss(state: BannerState, panel: View, activity: Activity) {
        // A manual close removes the auto-hide callback, but a replaced banner's callback still
        // fires; this flag makes every later call for the same banner return here.
        if (state.dismissed) return
        state.dismissed = true
        // This clears the pending auto-hide for this panel, so it cannot fire after a manual
        // close.
        handler.removeCallbacksAndMessages(panel)
        // Lifts the card by its own height plus 40dp so it leaves the screen fully, and detaches
        // it when the animation ends.
        panel.animate()
            .translationY(-(panel.height + dp(activity, 40)).toFloat())
            .setDuration(240)
            .withEndAction { removeFromParent(panel) }
            .start()
    }

    private fun dismissOnTap(state: BannerState, panel: View, activity: Activity, button: View) =
        dismiss(state, panel, activity)

    private fun openUrlAndDismiss(activity: Activity, url: String, state: BannerState, panel: View, button: View) {
        dismiss(state, panel, activity)
        // The browser opens while the card is already sliding out.
        openBrowser(activity, url)
    }

    // ─── 浏览器 ──────────────────────────────────────────────

    private fun openBrowser(activity: Activity, url: String) {
        try {
            // If no app can handle the URI, or the start fails in another way, a short toast is
            // shown in its place.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(activity, "无法打开链接", Toast.LENGTH_SHORT).show()
        }
    }

    // ─── 工具 ────────────────────────────────────────────────

    private fun removeFromParent(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * Rounds to the nearest pixel; 16dp at density 2.75 gives 44 + 0.5 = 44.5, which truncates to
     * 44.
     */
    private fun dp(ctx: Context, v: Int): Int =
        (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    private fun statusBarHeight(activity: Activity): Int = runCatching {
        // The system dimension is looked up by name; a missing id or any thrown error gives 0.
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }.getOrDefault(0)

    private fun withAlpha(color: Int, alpha: Float): Int {
        // Alpha is clamped to 0..1 and scaled to 0..255, then replaces the color's top byte; 0.72
        // gives 183.
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        return (a shl 24) or (color and 0x00FFFFFF)
    }

    /** 是否已收起 —— 防止重复收起。 */
    private class BannerState {
        /**
         * dismiss sets this once and nothing resets it.
         */
        var dismissed = false
    }
}

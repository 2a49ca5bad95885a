/*
 * Helpers for activities that build their UI in code. They set up a collapsing app bar in one
 * background and one text colour, centre its collapsed title, and make a padded multi-line input
 * for dialogs. They also pick colours and popup themes that follow ThemeManager's dark-palette
 * test. recenterCollapsedTitle finds the back button by the icon that setupCollapsingAppBar
 * installed, so it must run after that call and after layout.
 */
package com.melneto.mstojs2.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melneto.mstojs2.R

object UiUtils {

    /** 折叠标题栏（页面只用到它的工具栏） */
    class CollapsingTitleBar(val toolbar: Toolbar)

    /**
     * 布局须含 R.id.app_bar（AppBarLayout）> R.id.collapsing（CollapsingToolbarLayout）
     * > R.id.toolbar（Toolbar）。标题由 CollapsingToolbarLayout 绘制，返回键调用 [onBack]。
     */
    fun setupCollapsingAppBar(
        host: Activity,
        title: String,
        bgColor: Int,
        textColor: Int,
        onBack: () -> Unit,
    ): CollapsingTitleBar {
        /**
         * The three views are found by fixed ids, so setContentView with that layout must have run
         * first.
         */
        val appBar = host.findViewById<AppBarLayout>(R.id.app_bar)
        val collapsing = host.findViewById<CollapsingToolbarLayout>(R.id.collapsing)
        val toolbar = host.findViewById<Toolbar>(R.id.toolbar)
        appBar.setBackgroundColor(bgColor)
        collapsing.title = title
        /**
         * Both scrims match the app bar colour, so collapsing shows no colour step against the
         * expanded bar.
         */
        collapsing.setContentScrimColor(bgColor)
        collapsing.setStatusBarScrimColor(bgColor)
        collapsing.setExpandedTitleColor(textColor)
        collapsing.setCollapsedTitleTextColor(textColor)
        // mutate() 避免着色影响其他使用同一资源的图标
        toolbar.navigationIcon = ContextCompat.getDrawable(host, R.drawable.ic_arrow_left)?.mutate()
            ?.also { it.setTint(textColor) }
        toolbar.setNavigationOnClickListener { onBack() }
        return CollapsingTitleBar(toolbar)
    }

    /**
     * 折叠后的标题默认排在返回键右侧的剩余区域内，看起来偏右。把工具栏末端内边距设成与起始侧
     * 占用的宽度相同，再让折叠标题水平居中，标题就落在整条工具栏的正中。需在工具栏布局完成后调用。
     */
    fun recenterCollapsedTitle(toolbar: Toolbar, collapsing: CollapsingToolbarLayout) {
        // 返回键是显示着导航图标的那个 ImageButton
        val nav = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .firstOrNull { it is ImageButton && it.drawable != null && it.drawable === toolbar.navigationIcon }
        // The start-side width is the larger of the left content inset and the back button's right
        // edge. For example, an inset of 16 px and a button ending at 56 px give 56, and the end
        // inset becomes 56 too, so the centred title sits midway across the bar. With no matching
        // button, the inset alone counts.
        val start = maxOf(toolbar.currentContentInsetLeft, nav?.right ?: 0)
        toolbar.setContentInsetsRelative(toolbar.contentInsetStart, start)
        // The end inset used when menu actions are shown gets the same width, so the balance holds
        // when action items exist.
        toolbar.contentInsetEndWithActions = start
        collapsing.collapsedTitleGravity = Gravity.CENTER
        toolbar.requestLayout()
    }

    /** 对话框用的输入框：外层 FrameLayout 留出左右边距，输入框为其第 0 个子视图 */
    fun paddedEditText(ctx: Context): FrameLayout {
        // 20 dp in pixels, e.g. 55 px at density 2.75; the top padding is half that and the bottom
        // is zero.
        val pad = (20 * ctx.resources.displayMetrics.density).toInt()
        return FrameLayout(ctx).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(EditText(ctx).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 2
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    // 卡片 / 正文 / 分组标题色：深色配色用 *_geek 色
    fun cardColor(ctx: Context): Int = pick(ctx, R.color.ui_card, R.color.ui_card_geek)

    fun textColor(ctx: Context): Int = pick(ctx, R.color.ui_text, R.color.ui_text_geek)

    fun groupColor(ctx: Context): Int = pick(ctx, R.color.ui_title, R.color.ui_title_geek)

    /** PopupMenu 的主题叠加层，随配色深浅 */
    fun popupThemeRes(ctx: Context): Int =
        if (isNight(ctx)) R.style.ThemeOverlay_Mstojs_Popup_Dark else R.style.ThemeOverlay_Mstojs_Popup_Light

    /** true = 状态栏用浅色（白色）图标，即背景偏暗 */
    fun statusBarLightIconsForBackground(color: Int): Boolean = !ThemeManager.isLight(color)

    /** 系统夜间模式，或当前主题本身是深色配色 */
    fun isNight(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ||
            ThemeManager.isDarkPalette(ctx)

    private fun pick(ctx: Context, normal: Int, geek: Int): Int =
        ContextCompat.getColor(ctx, if (ThemeManager.isDarkPalette(ctx)) geek else normal)
}

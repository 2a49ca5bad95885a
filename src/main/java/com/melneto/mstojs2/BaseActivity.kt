/*
 * Base class for every screen: onContentChanged paints the content root with the theme background
 * and picks the status-bar icon contrast. onResume attaches PlayerBarOverlay and onPause detaches
 * it, so only the foreground screen hosts the player bar. The open hooks below are the host
 * interface PlayerBarOverlay calls back into. reservedPx records how much bottom padding has been
 * added, so a new reservation replaces the old one instead of stacking on it.
 */
package com.melneto.mstojs2

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.melneto.mstojs2.data.MsgStore
import com.melneto.mstojs2.ui.PlayerBarOverlay
import com.melneto.mstojs2.ui.ThemeManager
import com.melneto.mstojs2.ui.UiUtils
import unnamed.MessageNotifier

/**
 * 所有页面的基类：铺主题背景、状态栏图标明暗，并在前台时挂上底部播放条（PlayerBarOverlay）。
 */
open class BaseActivity : AppCompatActivity() {

    /** 是否显示底部播放条 */
    open var showPlayerBar = true

    /** 为 true 时不给内容根铺主题背景色（页面自己画背景） */
    open val skipBackgroundWalk = false

    /** 状态栏用浅色图标；默认按页面背景色决定 */
    open val statusBarLightIcons: Boolean
        get() = UiUtils.statusBarLightIconsForBackground(ThemeManager.backgroundColor(this))

    /** 当前为播放条预留的底部内边距 */
    private var reservedPx = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MessageNotifier.init(applicationContext)
    }

    /**
     * Runs after every setContentView, so the background and status-bar styling are reapplied
     * whenever the content is replaced.
     */
    override fun onContentChanged() {
        super.onContentChanged()
        if (!skipBackgroundWalk) {
            findViewById<View>(android.R.id.content)?.setBackgroundColor(ThemeManager.backgroundColor(this))
        }
        // isAppearanceLightStatusBars set to true means dark icons, hence the negation of
        // statusBarLightIcons.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !statusBarLightIcons
    }

    override fun onResume() {
        super.onResume()
        if (!playerBarEnabled()) return
        PlayerBarOverlay.attach(this)
        PlayerBarOverlay.onHostResumed()
    }

    override fun onPause() {
        // Detach runs unconditionally before super.onPause, even when the bar is disabled, so no
        // overlay stays attached to a paused screen.
        PlayerBarOverlay.detach(this)
        super.onPause()
    }

    fun getMsgStore(): MsgStore = MsgStore(this)

    // ── 播放条宿主接口（PlayerBarOverlay 调用） ──

    open fun playerBarEnabled(): Boolean = showPlayerBar

    /** 页面布局根（content 的第一个子 View）：播放条的玻璃背景来源，也是预留空间的对象 */
    open fun playerScaleTarget(): View? =
        findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)

    /** 给页面布局根加上 px 的底部内边距（替换上一次预留的量） */
    open fun reservePlayerBarSpace(px: Int) {
        val v = playerScaleTarget() ?: return
        // When the amount is already reserved there is nothing to do, and repeated calls with the
        // same value can't drift the padding.
        if (px == reservedPx) return
        // Subtracts the previous reservation before adding the new one. For example, base padding
        // 16 with reservedPx 40 is currently 56, and px 60 gives 56 - 40 + 60 = 76, which is 16 +
        // 60.
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, v.paddingBottom - reservedPx + px)
        reservedPx = px
    }

    open fun clearPlayerBarPadding() = reservePlayerBarSpace(0)

    /** 贴着页面底部的控件（底部按钮栏等）；播放条会停在它们上方 */
    open fun playerBarBottomWidgets(): List<View> = emptyList()

    /** 播放条锚点距 content 底部的固定距离；null 表示自动计算 */
    open fun playerBarAnchorFromBottomPx(): Int? = null

    /** 自动计算锚点时额外抬高的距离 */
    open fun playerBarBottomOffsetPx(): Int = 0
}

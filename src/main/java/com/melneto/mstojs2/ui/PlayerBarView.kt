package com.melneto.mstojs2.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.melneto.mstojs2.DetailActivity
import com.melneto.mstojs2.R
import com.melneto.mstojs2.audio.PlayerController

/**
 * 悬浮播放条：当前曲名、播放/暂停、播放列表按钮；有曲目载入（非 IDLE）时显示。
 * 由 [PlayerBarOverlay] 加到宿主 content 中，并通过 [setAnchor] 定位。
 * 背景是「玻璃」：把 [attachGlassSource] 给的视图在卡片后面的部分缩小 8 倍绘制后拉伸（即模糊），
 * 再盖一层半透明 surface 色；布局变化或 [rebindGlassOnNextLayout] 后重新截取。
 */
class PlayerBarView(context: Context) : FrameLayout(context) {

    /** EXPANDED：整条显示；COLLAPSED：只剩左侧图标 */
    enum class Mode { EXPANDED, COLLAPSED }

    var onModeChanged: ((Mode) -> Unit)? = null

    private val cardBox: LinearLayout
    private val icon: ImageView
    private val tvTitle: TextView
    private val btnPlayPause: ImageButton
    private val btnList: ImageButton

    private var mode = Mode.EXPANDED
    private var host: Activity? = null
    private var registered = false
    private var onShow: (() -> Unit)? = null
    private var onDismiss: (() -> Unit)? = null
    private var onListClick: (() -> Unit)? = null
    private var onInteract: (() -> Unit)? = null
    private var lastCycleAt = 0L
    private var glassSource: View? = null
    private var glassDirty = true

    private val onSurface = ThemeManager.onSurfaceColor(context)
    private val accent = ThemeManager.accentColor(context)

    // 播放状态或曲名变化时刷新；IDLE 时隐藏
    private val controllerListener: (PlayerController.State, String, String, Long, Long) -> Unit =
        { state, title, _, _, _ -> render(state, title) }

    init {
        LayoutInflater.from(context).inflate(R.layout.player_bar, this, true)
        cardBox = findViewById(R.id.cardBox)
        icon = findViewById(R.id.ivMiniFab)
        tvTitle = findViewById(R.id.tvTitle)
        btnPlayPause = findViewById(R.id.btnPlayPause)
        btnList = findViewById(R.id.btnList)

        icon.setImageResource(R.drawable.ic_audio_wave)
        icon.setColorFilter(accent)
        tvTitle.setTextColor(onSurface)
        btnPlayPause.setImageResource(R.drawable.ic_play)
        btnPlayPause.setColorFilter(onSurface)
        btnList.setImageResource(R.drawable.ic_list)
        setListExpanded(false)
        // 胶囊形：收起时卡片只有图标大小，即为圆形
        cardBox.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, view.height / 2f)
        }
        cardBox.clipToOutline = true
        cardBox.background = glassTint()

        icon.setOnClickListener {
            onInteract?.invoke()
            val next = if (mode == Mode.EXPANDED) Mode.COLLAPSED else Mode.EXPANDED
            applyMode(next)
            onModeChanged?.invoke(next)
        }
        btnPlayPause.setOnClickListener {
            onInteract?.invoke()
            PlayerController.togglePauseResume()
        }
        btnList.setOnClickListener { onListClick?.invoke() }
        // 点曲名打开该曲的详情页（编辑器里的曲目没有 objectId，不跳转）
        tvTitle.setOnClickListener {
            onInteract?.invoke()
            val id = PlayerController.currentObjectId()
            val a = host
            if (id.isNotBlank() && a != null) a.startActivity(Intent(a, DetailActivity::class.java).putExtra("objectId", id))
        }
    }

    /* ─── 模式 ─── */

    val isCollapsed: Boolean get() = mode == Mode.COLLAPSED

    fun currentMode(): Mode = mode

    /** 恢复上次的模式，不触发 [onModeChanged] */
    fun restoreMode(m: Mode) = applyMode(m)

    private fun applyMode(m: Mode) {
        mode = m
        val v = if (m == Mode.EXPANDED) View.VISIBLE else View.GONE
        tvTitle.visibility = v
        btnPlayPause.visibility = v
        btnList.visibility = v
        cardBox.layoutParams = cardBox.layoutParams.apply {
            width = if (m == Mode.EXPANDED) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        }
        glassDirty = true
    }

    fun resetCycleDebounce() { lastCycleAt = 0L }

    /**
     * 收起再展开一次（已收起时反之），迫使卡片重新布局、玻璃重新截取，完成后调用 [onDone]。
     * 600ms 内的重复调用只调用 [onDone]；隐藏时也只调用 [onDone]。
     */
    fun cycleCollapseExpand(onDone: () -> Unit) {
        val now = SystemClock.uptimeMillis()
        if (visibility != View.VISIBLE || (lastCycleAt != 0L && now - lastCycleAt < 600)) { onDone(); return }
        lastCycleAt = now
        val keep = mode
        applyMode(if (keep == Mode.EXPANDED) Mode.COLLAPSED else Mode.EXPANDED)
        post {
            applyMode(keep)
            onDone()
        }
    }

    /* ─── 显示 / 隐藏 ─── */

    fun setOnShowListener(l: (() -> Unit)?) { onShow = l }

    fun setOnDismissListener(l: (() -> Unit)?) { onDismiss = l }

    fun showBar() = setShown(true)

    private fun setShown(show: Boolean) {
        if (show == (visibility == View.VISIBLE)) return
        visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            onShow?.invoke()
        } else {
            // GONE 的视图不再布局，宿主的布局监听收不到高度变化；这里把高度记为 0，让宿主撤掉底部占位
            layout(left, top, right, top)
            onDismiss?.invoke()
        }
    }

    /* ─── 绑定播放器 ─── */

    fun bind(activity: Activity) {
        host = activity
        register()
        render(PlayerController.currentState(), PlayerController.currentTitle())
    }

    private fun register() {
        if (registered) return
        registered = true
        PlayerController.addListener(controllerListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (host != null) register()
    }

    override fun onDetachedFromWindow() {
        // 离开窗口即注销，避免播放器持有已销毁的页面
        if (registered) PlayerController.removeListener(controllerListener)
        registered = false
        super.onDetachedFromWindow()
    }

    private fun render(state: PlayerController.State, title: String) {
        val t = title.ifBlank { "未命名乐谱" }
        if (tvTitle.text.toString() != t) tvTitle.text = t
        val playing = state == PlayerController.State.PLAYING
        btnPlayPause.setImageResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play)
        btnPlayPause.contentDescription = if (playing) "暂停" else "播放"
        setShown(state != PlayerController.State.IDLE)
    }

    /* ─── 播放列表按钮 / 交互 ─── */

    fun setOnListClickListener(l: () -> Unit) { onListClick = l }

    /** 操作播放条（收起/展开、播放/暂停、点曲名）时调用，宿主据此关闭播放列表 */
    fun setOnInteractListener(l: () -> Unit) { onInteract = l }

    /** 播放列表打开时按钮用强调色 */
    fun setListExpanded(expanded: Boolean) {
        btnList.isSelected = expanded
        btnList.setColorFilter(if (expanded) accent else onSurface)
    }

    /* ─── 定位 ─── */

    /** 左侧图标中心相对本视图左上角的位置；未布局时为 (0, 0) */
    fun iconOffset(): Pair<Int, Int> =
        Pair(cardBox.left + icon.left + icon.width / 2, cardBox.top + icon.top + icon.height / 2)

    /** 平移本视图，使图标中心落在父布局坐标 ([x], [y]) 处 */
    fun setAnchor(x: Float, y: Float) {
        val (ox, oy) = iconOffset()
        val tx = x - ox
        val ty = y - oy
        if (tx == translationX && ty == translationY) return
        translationX = tx
        translationY = ty
        // 卡片后面的内容变了，重新截取玻璃
        post { paintGlass() }
    }

    /* ─── 玻璃背景 ─── */

    fun attachGlassSource(source: View?) {
        glassSource = source
        glassDirty = true
    }

    fun rebindGlassOnNextLayout() {
        glassDirty = true
        requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed || glassDirty) {
            glassDirty = false
            post { paintGlass() }
        }
    }

    private fun paintGlass() {
        val src = glassSource
        val w = cardBox.width
        val h = cardBox.height
        if (src == null || w <= 0 || h <= 0 || src.width <= 0 || src.height <= 0) {
            cardBox.background = glassTint()
            return
        }
        val bmp = Bitmap.createBitmap(maxOf(1, w / 8), maxOf(1, h / 8), Bitmap.Config.ARGB_8888)
        val srcLoc = IntArray(2).also { src.getLocationInWindow(it) }
        val cardLoc = IntArray(2).also { cardBox.getLocationInWindow(it) }
        Canvas(bmp).apply {
            scale(1 / 8f, 1 / 8f)
            translate((srcLoc[0] - cardLoc[0]).toFloat(), (srcLoc[1] - cardLoc[1]).toFloat())
            src.draw(this)
        }
        cardBox.background = LayerDrawable(arrayOf(BitmapDrawable(resources, bmp), glassTint()))
    }

    private fun glassTint(): Drawable =
        ColorDrawable(ColorUtils.setAlphaComponent(ThemeManager.surfaceColor(context), 0xD0))
}

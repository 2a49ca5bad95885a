/*
 * An overlay sheet that lists the shared PlaylistManager playlist, highlights the row
 * PlayerController reports as active, and lets the user start playback, remove, edit or save
 * entries. The constructor inflates the layout once into parent and leaves it GONE. show()
 * refreshes and positions the card, scrolls to the current track, subscribes to controller changes
 * and claims the back button; hide() releases the listener and back handler, then fades out. The
 * showing flag is the shared state that every posted or delayed callback re-checks, so work that
 * outlives a hide or re-show does nothing stale. Playback is delegated to the listener given to
 * setOnItemClickListener.
 */
package com.melneto.mstojs2.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

import com.melneto.mstojs2.MainActivity
import com.melneto.mstojs2.R
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.audio.PlaylistManager
import com.melneto.mstojs2.data.LocalScoresStore

/**
 * 播放列表面板，以覆盖层形式加在 [parent] 上。
 * 点击项通过 [setOnItemClickListener] 回调给外部处理（开始播放）。
 */
class PlaylistSheet(private val parent: ViewGroup) {

    private val root: View
    private val card: View
    private val listView: ListView
    private val emptyTv: TextView
    private val loopBtn: ImageButton
    private val loopBadge: TextView
    private val playBtn: ImageButton
    private val handle: View
    /**
     * Resolved on first use by unwrapping parent's context; stays null when no ComponentActivity
     * is found, in which case the back button is never intercepted.
     */
    private val hostActivity: ComponentActivity? by lazy { findHostActivity() }
    /**
     * Logical visibility: flips at once in show()/hide(), while root.visibility only becomes GONE
     * after the exit fade completes.
     */
    private var showing: Boolean = false
    /**
     * Guards PlayerController.addListener/removeListener so the listener is never added twice or
     * removed when absent.
     */
    private var controllerRegistered: Boolean = false
    /**
     * Non-null exactly while this sheet is registered on the activity's back dispatcher.
     */
    private var backCallback: OnBackPressedCallback? = null
    private var onItemClick: ((PlaylistManager.PlaylistItem) -> Unit)? = null

    /** 显示状态变化回调（true=显示 / false=隐藏） */
    var onShownChanged: ((Boolean) -> Unit)? = null

    init {
        // Inflated with attachToRoot = false so the returned view is the layout root, which is
        // then added to parent explicitly and starts hidden.
        root = LayoutInflater.from(parent.context)
            .inflate(R.layout.playlist_sheet, parent, false)
        card = root.findViewById(R.id.sheetCard)
        listView = root.findViewById(R.id.sheetList)
        emptyTv = root.findViewById(R.id.sheetEmpty)
        loopBtn = root.findViewById(R.id.sheetLoop)
        loopBadge = root.findViewById(R.id.sheetLoopBadge)
        playBtn = root.findViewById(R.id.sheetPlay)
        handle = root.findViewById(R.id.sheetHandle)
        parent.addView(root)
        root.visibility = View.GONE

        // 顶部拖拽条与空白区点击关闭
        handle.setOnClickListener { hide() }
        root.setOnClickListener { view -> if (view === root) hide() }
        val accent = ThemeManager.accentColor(parent.context)
        // 循环：单击切换循环模式
        loopBtn.setColorFilter(accent)
        loopBadge.setTextColor(accent)
        loopBtn.contentDescription = "循环模式"
        // cycleLoopMode runs first so updateLoopBadge reads back the new mode.
        loopBtn.setOnClickListener {
            PlayerController.cycleLoopMode()
            updateLoopBadge()
        }
        // 播放：从播放列表第一首开始播放
        playBtn.setColorFilter(accent)
        playBtn.contentDescription = "从第一首开始播放"
        playBtn.setOnClickListener { playFromTop() }

        // 根 view 从窗口分离时注销 controller listener 并移除返回键拦截，避免引用泄漏
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // Covers the sheet being torn down while showing, when hide() was never called.
            override fun onViewDetachedFromWindow(v: View) {
                unregisterController()
                disableBackIntercept()
            }
        })

        // The adapter reads PlaylistManager.all live on every call, so any change to the playlist
        // needs notifyDataSetChanged to show.
        listView.adapter = SheetAdapter()
    }

    val isShowing: Boolean get() = showing

    fun hide() {
        // Makes hide() idempotent; the back callback, handle, scrim and row taps can all call it.
        if (!showing) return
        showing = false
        unregisterController()
        disableBackIntercept()
        // Observers hear about hiding before the exit animation starts, not when the view finally
        // goes GONE.
        onShownChanged?.invoke(false)
        playExitAnim()
    }

    fun setOnItemClickListener(listener: (PlaylistManager.PlaylistItem) -> Unit) {
        onItemClick = listener
    }

    /** 滚动到当前正在播放的项（如果在列表中） */
    private fun scrollToCurrent() {
        // indexOf returns a negative value when the playing track is not in the playlist, and then
        // the scroll position is left as is.
        val id = PlayerController.currentTrackId()
        val idx = PlaylistManager.indexOf(id)
        if (idx < 0) return
        // Posted so the list has been laid out after the visibility change and has a real height.
        listView.post {
            if (!showing) return@post
            val h = listView.height
            if (h <= 0) return@post
            // 让当前项在列表中大致居中
            val itemH = listView.getChildAt(0)?.height ?: 0
            // The first visible row's height stands in for every row; e.g. h = 600 and itemH = 100
            // give top = 250, placing the row roughly in the middle.
            val top = if (itemH > 0) ((h - itemH) / 2).coerceAtLeast(0) else 0
            listView.setSelectionFromTop(idx, top)
        }
    }

    private fun registerController() {
        if (controllerRegistered) return
        controllerRegistered = true
        // Snapshot of the current state so the first callback refreshes only on an actual change.
        lastState = PlayerController.currentState()
        lastTrackId = PlayerController.currentTrackId()
        PlayerController.addListener(controllerListener)
    }

    private fun unregisterController() {
        if (!controllerRegistered) return
        controllerRegistered = false
        PlayerController.removeListener(controllerListener)
    }

    private var lastState: PlayerController.State = PlayerController.State.IDLE
    private var lastTrackId: String = ""

    // 播放状态或当前曲目变化时刷新列表高亮
    private val controllerListener: (PlayerController.State, String, String, Long, Long) -> Unit =
        { state, _, trackId, _, _ ->
            if (showing && (state != lastState || trackId != lastTrackId)) {
                lastState = state
                lastTrackId = trackId
                refreshList()
            }
        }

    private fun refreshList() {
        (listView.adapter as? SheetAdapter)?.notifyDataSetChanged()
        // The empty hint follows the same source the adapter reads.
        emptyTv.visibility = if (PlaylistManager.all.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun updateLoopBadge() {
        // Exhaustive over the three loop modes, so adding a mode fails to compile until a badge is
        // chosen.
        loopBadge.text = when (PlayerController.loopMode) {
            PlayerController.LoopMode.ALL -> "≡"
            PlayerController.LoopMode.SINGLE -> "1"
            PlayerController.LoopMode.NONE -> "0"
        }
    }

    /** 单击播放按钮：从列表第一首开始播放。列表为空则 toast */
    private fun playFromTop() {
        // Only hands the first item to the click listener; it does not hide the sheet, and with no
        // listener set nothing happens.
        val first = PlaylistManager.all.firstOrNull()
        if (first == null) {
            Toast.makeText(
                parent.context, "播放列表为空",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        onItemClick?.invoke(first)
    }

    private fun playEnterAnim() {
        val ctx = parent.context
        val density = ctx.resources.displayMetrics.density
        // Root fades in over 200 ms while the card slides up from 28 dp below over 280 ms.
        root.alpha = 0f
        root.animate().alpha(1f).setDuration(200).start()
        card.clearAnimation()
        card.translationY = 28f * density
        card.animate()
            .translationY(0f)
            .setDuration(280)
            .setInterpolator(DecelerateInterpolator())
            .start()
        // 列表项错峰入场
        listView.postDelayed({
            if (!showing) return@postDelayed
            val n = listView.childCount
            for (i in 0 until n) {
                val child = listView.getChildAt(i)
                child.alpha = 0f
                child.translationY = 14f * density
                child.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setStartDelay(40L + i * 28L)
                    .setDuration(240)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            }
        }, 60)
    }

    private fun playExitAnim() {
        val density = parent.resources.displayMetrics.density
        // Both exit animators run 180 ms; their end actions check showing, so a re-show during the
        // fade keeps the sheet visible.
        card.animate()
            .translationY(28f * density)
            .setDuration(180)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { if (!showing) card.translationY = 0f }
            .start()
        // Animating root again (in show()) replaces this animator, so finishExitAnim does not run
        // after a re-show.
        root.animate().alpha(0f).setDuration(180).withEndAction { finishExitAnim() }.start()
    }

    private fun finishExitAnim() {
        if (!showing) {
            root.visibility = View.GONE
            // Alpha is restored so the view is not left transparent while GONE; playEnterAnim sets
            // it to 0 again before fading in.
            root.alpha = 1f
        }
    }

    private fun findHostActivity(): ComponentActivity? {
        var c: Context = parent.context
        // Walks the ContextWrapper chain, since a view's context can wrap the activity several
        // layers deep.
        while (c is ContextWrapper) {
            if (c is ComponentActivity) return c
            c = c.baseContext
        }
        return null
    }

    private fun enableBackIntercept() {
        if (backCallback != null) return
        val activity = hostActivity ?: return
        // Created enabled and added last, so while registered the dispatcher routes the back press
        // to this sheet ahead of callbacks added earlier.
        backCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                hide()
            }
        }.also { activity.onBackPressedDispatcher.addCallback(it) }
    }

    private fun disableBackIntercept() {
        backCallback?.remove()
        backCallback = null
    }

    /**
     * Recycled rows have every listener and colour rebound in getView, because each binding
     * captures its own item and active flag.
     */
    inner class SheetAdapter : BaseAdapter() {
        override fun getCount(): Int = PlaylistManager.all.size
        override fun getItem(i: Int): Any = PlaylistManager.all[i]
        /**
         * Ids are positions, so they shift whenever an item is removed.
         */
        override fun getItemId(i: Int): Long = i.toLong()

        override fun getView(i: Int, convert: View?, p: ViewGroup): View {
            val v = convert ?: LayoutInflater.from(p.context)
                .inflate(R.layout.playlist_item, p, false)
            val item = PlaylistManager.all[i]
            val nameTv = v.findViewById<TextView>(R.id.itemName)
            val authorTv = v.findViewById<TextView>(R.id.itemAuthor)
            val removeBtn = v.findViewById<ImageButton>(R.id.itemRemove)
            val editBtn = v.findViewById<ImageButton>(R.id.itemEdit)
            val saveBtn = v.findViewById<ImageButton>(R.id.itemSave)
            val dot = v.findViewById<View>(R.id.dot)
            nameTv.text = item.name
            authorTv.text = if (item.author.isBlank()) "未知作者" else item.author

            val ctx = p.context
            // Evaluated at bind time; the row click below uses this snapshot, so a row becomes
            // active only after the next rebind.
            val isActive = PlayerController.isActive(item.objectId)
            val accent = ThemeManager.accentColor(ctx)
            val onSurface = ThemeManager.onSurfaceColor(ctx)

            nameTv.setTextColor(if (isActive) accent else onSurface)
            authorTv.setTextColor(tint(onSurface, 0.65f))
            removeBtn.setColorFilter(tint(onSurface, 0.7f))
            dot.background = dotDrawable(ctx, isActive)
            v.background = itemBackground(ctx, isActive)

            // 编辑：仅明文项可用
            val isEnc = item.encrypted
            // Encrypted items disable editing, and the click lambda checks the flag again.
            editBtn.isEnabled = !isEnc
            editBtn.alpha = if (isEnc) 0.35f else 1f
            editBtn.setColorFilter(tint(onSurface, if (isEnc) 0.4f else 0.7f))
            editBtn.setOnClickListener { if (!isEnc) openInEditor(item) }

            // 保存：仅明文项可用；写入本地乐谱
            saveBtn.isEnabled = !isEnc
            saveBtn.alpha = if (isEnc) 0.35f else 1f
            saveBtn.setColorFilter(tint(onSurface, if (isEnc) 0.4f else 0.7f))
            saveBtn.setOnClickListener { if (!isEnc) saveToLocal(item) }

            removeBtn.setOnClickListener {
                // Removal rebinds the whole list and updates the empty hint directly, as
                // refreshList would.
                PlaylistManager.remove(item.objectId)
                notifyDataSetChanged()
                emptyTv.visibility = if (PlaylistManager.all.isEmpty()) View.VISIBLE else View.GONE
            }

            v.setOnClickListener {
                // Tapping the row that is already active just closes the sheet without restarting
                // it.
                if (!isActive) {
                    onItemClick?.invoke(item)
                }
                hide()
            }
            return v
        }
    }

    /**
     * Rounded 14 dp row background; the active row gets a 10 % tint fill and a stroke of at least
     * 1 px (density 0.5 gives 0.75, truncated to 0, then raised to 1).
     */
    private fun itemBackground(ctx: Context, active: Boolean): Drawable {
        val density = ctx.resources.displayMetrics.density
        val primary = ThemeManager.primaryColor(ctx)
        val shape = GradientDrawable().apply {
            cornerRadius = 14f * density
            if (active) {
                setColor(tint(primary, 0.10f))
                setStroke((1.5f * density).toInt().coerceAtLeast(1), tint(primary, 0.45f))
            } else {
                setColor(Color.TRANSPARENT)
            }
        }
        val ripple = RippleDrawable(
            ColorStateList.valueOf(tint(primary, 0.14f)),
            shape, null
        )
        // The 2 dp top and bottom inset leaves a gap between neighbouring rows' backgrounds.
        val margin = (2f * density).toInt()
        return InsetDrawable(ripple, 0, margin, 0, margin)
    }

    private fun dotDrawable(ctx: Context, active: Boolean): Drawable {
        val density = ctx.resources.displayMetrics.density
        val primary = ThemeManager.primaryColor(ctx)
        // Inactive dots use a translucent white on a dark palette and a translucent black
        // otherwise.
        val dotColor = if (active) primary
            else if (ThemeManager.isDarkPalette(ctx)) tint(Color.WHITE, 0.35f)
            else tint(Color.BLACK, 0.25f)

        val ring = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (active) {
                setColor(tint(primary, 0.16f))
                setStroke((1f * density).toInt().coerceAtLeast(1), tint(primary, 0.45f))
            } else {
                setColor(Color.TRANSPARENT)
            }
        }
        val center = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(dotColor)
        }
        // The centre dot is inset 6 dp on every side inside the ring, so the ring shows as a halo
        // around it.
        return LayerDrawable(
            arrayOf(
                ring,
                InsetDrawable(center, (6f * density).toInt())
            )
        )
    }

    private fun tint(color: Int, alpha: Float): Int {
        // Scales the colour's existing alpha rather than replacing it; opaque 255 × 0.65 = 165.75
        // truncates to 165, and a colour already at 128 with 0.5 becomes 64.
        val a = (Color.alpha(color) * alpha).toInt().coerceIn(0, 255)
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
    }

    /** 把该项保存到本地乐谱，名称为“歌名-作者”（作者为空时仅用歌名） */
    private fun saveToLocal(item: PlaylistManager.PlaylistItem) {
        val ctx = parent.context
        // Name "A" with author "B" gives the key "A-B"; a blank author gives just "A".
        val key = if (item.author.isBlank()) item.name
                  else "${item.name}-${item.author}"
        // The item's raw content is stored under that key.
        val store = LocalScoresStore(ctx)
        store.save(key, item.content)
        Toast.makeText(
            ctx, "已保存到本地乐谱：$key",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * 关闭面板，并把该项内容通过 "yuepu" extra 交给 MainActivity 打开编辑。
     */
    private fun openInEditor(item: PlaylistManager.PlaylistItem) {
        val ctx = parent.context
        // The sheet is closed before the activity is started.
        hide()
        val intent = Intent(ctx, MainActivity::class.java).apply {
            putExtra("yuepu", item.content)
            // NEW_TASK lets startActivity run from a non-activity context; SINGLE_TOP and
            // REORDER_TO_FRONT let an existing MainActivity take the extra.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        }
        ctx.startActivity(intent)
    }

    /**
     * 显示面板；[anchor] 不为 null 时按其定位卡片。卡片高度封顶父布局高度的 2/3。
     */
    fun show(anchor: Anchor? = null) {
        // Refresh, anchoring, scrolling and registration all run even when already showing, so
        // calling show() again re-syncs the sheet; the guarded steps below make that repeat
        // harmless.
        refreshList()
        updateLoopBadge()
        applyAnchor(anchor)
        scrollToCurrent()
        registerController()
        enableBackIntercept()
        // Captured before showing is set, so onShownChanged(true) and the enter animation fire
        // only on a hidden-to-shown change.
        val wasHidden = !showing
        if (wasHidden) {
            onShownChanged?.invoke(true)
        }
        showing = true
        // Visibility becomes GONE only after the exit fade ends. Re-showing during that fade also
        // plays the enter animation, whose animators replace (cancel) the fade's.
        if (wasHidden) {
            root.visibility = View.VISIBLE
            playEnterAnim()
        }
        // Keeps the overlay above any siblings added to parent after it.
        root.bringToFront()
    }

    /**
     * @param marginStart 卡片左边距
     * @param marginEnd 卡片右边距
     * @param bottomY 卡片底部 y 坐标
     * @param bottomOverlap 列表底部额外加的避让区
     */
    data class Anchor(
        val marginStart: Int,
        val marginEnd: Int,
        val bottomY: Int,
        val bottomOverlap: Int = 0
    )

    private fun applyAnchor(anchor: Anchor?) {
        // 卡片高度封顶父布局高度的 2/3
        val rootH = parent.height
        (card as? MaxHeightLinearLayout)?.setMaxHeightPx(if (rootH > 0) rootH * 2 / 3 else 0)
        if (anchor == null) return
        /**
         * Without an anchor, or when the card is not in a FrameLayout, the previous margins and
         * list padding stay in place.
         */
        val lp = card.layoutParams as? FrameLayout.LayoutParams ?: return
        // card 贴底，需要把 bottomMargin 设为 (rootH - bottomY)，
        // 使卡片的"底部"恰好落在 anchor 的 bottomY 处。
        lp.gravity = Gravity.BOTTOM or Gravity.START
        lp.marginStart = anchor.marginStart.coerceAtLeast(0)
        lp.marginEnd = anchor.marginEnd.coerceAtLeast(0)
        // bottomMargin = 父高度 - bottomY，不小于 0
        lp.bottomMargin = if (rootH > 0) {
            (rootH - anchor.bottomY).coerceAtLeast(0)
        } else 0
        card.layoutParams = lp
        // 列表底部避让
        val d = parent.resources.displayMetrics.density
        /**
         * Bottom padding is 8 dp plus the anchor's overlap; clipToPadding = false lets rows scroll
         * into that padding instead of being cut off above it.
         */
        listView.setPadding(
            listView.paddingLeft,
            listView.paddingTop,
            listView.paddingRight,
            (8f * d).toInt() + anchor.bottomOverlap
        )
        listView.clipToPadding = false
    }

}

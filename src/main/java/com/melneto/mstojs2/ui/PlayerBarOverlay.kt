package com.melneto.mstojs2.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.melneto.mstojs2.BaseActivity
import com.melneto.mstojs2.R
import com.melneto.mstojs2.audio.PlayerController
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs
import kotlin.math.min

/**
 * 플레이어 바(PlayerBarView)와 재생목록 시트(PlaylistSheet)를 호스트 액티비티의 content 에 붙이고,
 * 두 컴포넌트의 생명주기·앵커·리스너를 연결하는 컨트롤러.
 */
internal object PlayerBarOverlay {

    var onShowListener: (() -> Unit)? = null
        set(value) {
            // Forwarded to the current bar. attach also passes the stored value to every newly
            // built bar.
            field = value
            bar?.setOnShowListener(value)
        }

    var onDismissListener: (() -> Unit)? = null
        set(value) {
            field = value
            bar?.setOnDismissListener(value)
        }

    /** 바의 모드가 바뀔 때마다 펼침 여부와 함께 호출 */
    var onExpandListener: ((expanded: Boolean) -> Unit)? = null

    /** applyLayout 이 끝난 뒤 다음 프레임에 호출되는 훅. */
    var onBarLaidOut: (() -> Unit)? = null

    private var host: BaseActivity? = null
    private var bar: PlayerBarView? = null
    private var currentSheet: PlaylistSheet? = null
    /** detach 시 마지막 모드를 저장해 두고 다음 attach 때 복원 */
    private var savedMode: PlayerBarView.Mode = PlayerBarView.Mode.EXPANDED
    /**
     * Stays 1 until the first attach reads the real density, so dp values before then are raw
     * pixels.
     */
    private var dens = 1f

    // 바 높이가 8dp 넘게 바뀌면 (상한 적용 후) 레이아웃 재적용
    private val layoutListener = View.OnLayoutChangeListener { _, _, top, _, bottom, _, _, _, _ ->
        val h = min(bottom - top, getMaxBarH())
        // Height is capped before comparing, so a bar taller than 200dp counts as 200dp. At
        // density 2.75 the threshold is 22px, which keeps small changes from triggering a
        // relayout.
        if (abs(h - barH) > (8 * dens).toInt()) {
            barH = h
            host?.let { applyLayout(it) }
        }
    }

    /* ─── Attach / Detach ─── */

    fun attach(activity: BaseActivity) {
        if (activity.isFinishing || activity.isDestroyed) return
        if (!activity.playerBarEnabled()) return
        val decor = activity.window.decorView as? ViewGroup ?: return
        val destContent = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        dens = activity.resources.displayMetrics.density

        var b = bar
        // A bar built for another activity is not reused, also after that activity detached. Its
        // mode is kept, it is removed from its parent, and the bar and sheet references are
        // cleared so a new bar is built with the new activity as its context.
        if (b != null && b.context !== activity) {
            savedMode = b.currentMode()
            (b.parent as? ViewGroup)?.removeView(b)
            b = null
            bar = null
            currentSheet = null
        }

        if (b == null) {
            b = PlayerBarView(activity)
            bar = b
            b.addOnLayoutChangeListener(layoutListener)
            b.setOnShowListener(onShowListener)
            b.setOnDismissListener(onDismissListener)
            b.restoreMode(savedMode)
            b.onModeChanged = { mode ->
                host?.let { applyLayout(it) }
                onExpandListener?.invoke(mode == PlayerBarView.Mode.EXPANDED)
            }
        }

        // When this activity is already host and the bar is already in its content, only the
        // insets and layout are refreshed. The view is not removed and added again.
        if (host === activity && b.parent === destContent) {
            refreshNavHeight(decor)
            applyLayout(activity)
            return
        }

        (b.parent as? ViewGroup)?.removeView(b)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.TOP or Gravity.START
        }
        // 새 부모에 붙일 때는 숨긴 상태로 시작
        b.visibility = View.GONE
        destContent.clipChildren = false
        destContent.clipToPadding = false
        destContent.addView(b, lp)
        host = activity
        // 새 host 에 붙었으므로 사이클 디바운스 상태 리셋
        b.resetCycleDebounce()

        bindSheet(activity, b)

        b.attachGlassSource(activity.playerScaleTarget())
        b.bind(activity)
        observeInsets(b)
        refreshNavHeight(decor)
        applyLayout(activity)
        // 다음 프레임에 앵커 재계산
        b.post { applyAnchor(activity, b) }
    }

    fun detach(activity: BaseActivity) {
        activity.clearPlayerBarPadding()
        // Padding is cleared for any activity. Only the current host also loses its bar.
        if (host !== activity) return
        // 시트 참조만 끊고, 바는 부모에서 떼어 낸다
        currentSheet = null
        bar?.let { v ->
            savedMode = v.currentMode()
            (v.parent as? ViewGroup)?.removeView(v)
        }
        host = null
    }

    /* ─── Public API ─── */

    fun barView(): PlayerBarView? = bar

    fun showBar() {
        bar?.showBar()
    }

    fun isCollapsed(): Boolean = bar?.isCollapsed == true

    fun isSheetShowing(): Boolean = currentSheet?.isShowing == true

    /** 호스트 화면 하단 인접 위젯 변화 시 호출 */
    fun notifyBottomWidgetsChanged() {
        val a = host ?: return
        applyLayout(a)
    }

    /** 시트가 떠 있으면 닫기. 닫혔으면 true, 안 열려있었으면 false */
    fun hideSheetIfShowing(): Boolean {
        // Returns false when no sheet has been bound yet.
        val s = currentSheet ?: return false
        if (!s.isShowing) return false
        s.hide()
        return true
    }

    /** 호스트 액티비티가 다시 resume 됐을 때 호출 — 글래스 재바인딩 후 접기/펼치기 사이클, 끝나면 레이아웃 재적용 */
    fun onHostResumed() {
        val v = bar ?: return
        v.rebindGlassOnNextLayout()
        v.cycleCollapseExpand {
            host?.let { applyLayout(it) }
        }
    }

    /* ─── 레이아웃 (호스트 하단 인접 위젯 감지 + 패딩) ─── */

    /**
     * 호스트 하단 위젯 중 보이는 상태이고, top 이 parent 하단보다 위에 있는 위젯 목록.
     */
    private fun activeBottomWidgets(activity: BaseActivity, parent: View): List<View> {
        val widgets = activity.playerBarBottomWidgets()
        if (widgets.isEmpty()) return emptyList()
        val parentLoc = IntArray(2).also { parent.getLocationInWindow(it) }
        val parentBottomWin = parentLoc[1] + parent.height

        val loc = IntArray(2)
        val out = mutableListOf<View>()
        for (w in widgets) {
            if (w.visibility != View.VISIBLE) continue
            w.getLocationInWindow(loc)
            val topWin = loc[1]
            // A widget counts only if its top is more than 1px above the parent's bottom edge.
            // Widgets sitting flush at or below that edge are ignored.
            if (topWin < parentBottomWin - 1) out.add(w)
        }
        return out
    }

    private fun applyLayout(activity: BaseActivity) {
        val b = bar
        val parent = b?.parent as? View
        val needsTuck = parent != null && activeBottomWidgets(activity, parent).isNotEmpty()

        // Space is reserved only while the bar is visible and expanded. In any other state the
        // padding is 0.
        val paddingPx = if (b != null && b.visibility == View.VISIBLE && b.currentMode() == PlayerBarView.Mode.EXPANDED) {
            // Before the bar has been measured, 96dp is used. Example at density 2: barH 0 gives
            // 192px, plus navBarH 48 gives 240px of padding.
            val measuredH = if (barH > 0) barH else (96 * dens).toInt()
            val effectiveH = min(measuredH, getMaxBarH())
            // With active bottom widgets, a 10dp tuck replaces the navigation bar height. The
            // widgets are assumed to already cover that area.
            val tuckPx = if (needsTuck) (10 * dens).toInt() else navBarH
            effectiveH + tuckPx
        } else {
            0
        }
        activity.reservePlayerBarSpace(paddingPx)
        // 앵커를 갱신한 뒤, 레이아웃 훅은 다음 프레임에 호출
        if (b != null) {
            applyAnchor(activity, b)
            b.post { onBarLaidOut?.invoke() }
        }
    }

    private fun applyAnchor(activity: BaseActivity, b: PlayerBarView) {
        val parent = b.parent as? View ?: return
        val parentW = parent.width.toFloat()
        val parentH = parent.height.toFloat()
        if (parentW <= 0 || parentH <= 0) return

        // 위젯의 실제 측정 완료를 기다려 재호출
        val pendingWidgets = activity.playerBarBottomWidgets().filter { it.height == 0 }
        for (w in pendingWidgets) {
            // One waiting listener per widget, however often applyLayout runs before it lays out.
            if (!waitingWidgets.add(w)) continue
            w.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    v.removeOnLayoutChangeListener(this)
                    waitingWidgets.remove(v)
                    if (host === activity) applyLayout(activity)
                }
            })
        }

        val basePx = b.iconOffset()
        val bw = basePx.first.toFloat()
        val bh = basePx.second.toFloat()
        if (bw <= 0 || bh <= 0) {
            scheduleAfterBarLayout(activity, b)   // 첫 measure 전이면 onLayoutChange 대기
            return
        }

        // 호스트가 하단 기준 앵커를 지정했으면 그대로 사용
        val fixedBottom = activity.playerBarAnchorFromBottomPx()
        if (fixedBottom != null) {
            // Example: parentH 2000, fixedBottom 300 gives y 1700. A fixedBottom larger than
            // parentH clamps to 0.
            val y = (parentH - fixedBottom).coerceAtLeast(0f)
            b.setAnchor(bw, y)
            return
        }

        val widgets = activeBottomWidgets(activity, parent)
        if (widgets.isEmpty()) {
            // 하단 위젯이 없으면 루트 하단(하단 오프셋 + 내비게이션 바) 기준 배치
            val barHHere = b.height.takeIf { it > 0 } ?: (96 * dens).toInt()
            // Example: parentH 2000, offset 0, navBarH 48, bar 240, bh 40 gives 2000 − (48 + 200)
            // = 1752.
            val anchorY = (parentH
                - (activity.playerBarBottomOffsetPx()
                + navBarH
                + barHHere - bh.toInt()))
                .coerceAtLeast(0f)
            b.setAnchor(bw, anchorY)
            return
        }

        // widget/parent 모두 window 좌표로 받아서 차를 구한다.
        val parentLocWin = IntArray(2).also { parent.getLocationInWindow(it) }
        val parentTopInWin = parentLocWin[1]

        val loc = IntArray(2)
        var topY: Int? = null
        for (w in widgets) {
            w.getLocationInWindow(loc)
            val wTop = loc[1]
            topY = if (topY == null) wTop else min(topY, wTop)
        }

        // If no widget top is above 0, the anchor is left unchanged.
        if (topY != null && topY > 0) {
            // 가장 위에 있는 위젯 top 에서 gap 만큼 위로 cardBox 하단을 맞춘다.
            val barCardBox = b.findViewById<View>(R.id.cardBox)
            val cardBoxBottomInBar = barCardBox.top + barCardBox.height
            val gap = (10 * dens).toInt()
            val desiredCardBoxBottomWin = topY - gap
            // Window coordinates are converted to parent-local ones. Example: topY 1800, gap 20,
            // cardBox bottom 180, parent top 60 gives 1540, and the anchor becomes 1540 + bh.
            val barTopLocal = desiredCardBoxBottomWin - cardBoxBottomInBar - parentTopInWin
            b.setAnchor(bw, barTopLocal + bh)
        }
    }

    /** content 루트에 태그로 보관된 시트를 재사용하거나 새로 만들어 바와 연결 */
    private fun bindSheet(activity: BaseActivity, b: PlayerBarView) {
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // The sheet is kept as a tag on the content root, so re-attaching to the same content
        // reuses the same sheet.
        val sheet = root.getTag(R.id.tag_playerbar_sheet) as? PlaylistSheet
            ?: PlaylistSheet(root).also { root.setTag(R.id.tag_playerbar_sheet, it) }

        currentSheet = sheet

        // 목록 버튼 탭 → 시트 토글 (anchor 명시 전달)
        b.setOnListClickListener {
            if (sheet.isShowing) {
                sheet.hide()
            } else {
                sheet.show(sheetAnchor(activity, b))
                // Brings the bar in front of the sheet that was just shown in the same content.
                b.bringToFront()
            }
        }

        // 바를 조작하면 시트 닫기
        b.setOnInteractListener { sheet.hide() }

        // 항목 탭 → 재생 (시트는 그대로 둔다)
        sheet.setOnItemClickListener { item -> PlayerController.playItem(activity, item) }

        // 시트 표시 상태를 바의 목록 펼침 상태에 반영
        sheet.onShownChanged = { b.setListExpanded(it) }

        // 진입 직후에도 현재 상태를 한 번 동기화 해 둔다.
        b.setListExpanded(sheet.isShowing)
    }

    /** 현재 바가 시트를 띄워야 할 앵커 계산. parent(content) 좌표계 기준. */
    private fun sheetAnchor(activity: BaseActivity, b: PlayerBarView): PlaylistSheet.Anchor? {
        val parent = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        val card = b.findViewById<View>(R.id.cardBox) ?: return null
        // GONE 상태이거나 측정되지 않은 경우 폭이 0이므로 제외
        if (parent.width <= 0 || card.width <= 0) return null

        val loc = IntArray(2)
        val locParent = IntArray(2)

        parent.getLocationInWindow(locParent)
        card.getLocationInWindow(loc)

        // Example: parent 1080 wide at x 0, card at x 40 and 1000 wide gives left 40 and right 40.
        val left = loc[0] - locParent[0]
        val right = parent.width - (card.width + left)

        // top is the card's vertical centre in parent coordinates. bottom is half the card height.
        val top = (loc[1] - locParent[1]) + (card.height / 2)
        val bottom = (card.height / 2)

        return PlaylistSheet.Anchor(left, right, top, bottom)
    }

    /* ─── 인셋 (내부 리스너) ─── */

    private fun observeInsets(b: PlayerBarView) {
        ViewCompat.setOnApplyWindowInsetsListener(b) { _, insets ->
            val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            // A zero inset never overwrites a known height, so the last nonzero value is kept.
            if (nav > 0) navBarH = nav
            host?.let { applyLayout(it) }
            insets
        }
        ViewCompat.requestApplyInsets(b)
    }

    private fun refreshNavHeight(parent: ViewGroup) {
        val insets = ViewCompat.getRootWindowInsets(parent) ?: return
        val nav = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        if (nav > 0) navBarH = nav
    }

    /**
     * Stays 0 until a nonzero navigation bar inset has been seen.
     */
    private var navBarH = 0

    /* ─── 보조 ─── */

    private var barH = 0

    /** 바 높이 상한 (200dp). */
    private fun getMaxBarH(): Int {
        return (200 * dens).toInt()
    }

    private fun scheduleAfterBarLayout(activity: BaseActivity, b: PlayerBarView) {
        // 같은 바에 대해 재시도 리스너 중복 등록 방지
        if (layoutRetryBar === b) return
        layoutRetryBar = b
        b.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                         oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                v.removeOnLayoutChangeListener(this)
                if (layoutRetryBar === b) layoutRetryBar = null
                if (host === activity) applyLayout(activity)
            }
        })
    }

    private var layoutRetryBar: PlayerBarView? = null

    /** 등록된 위젯 측정 대기 리스너 (위젯을 붙잡지 않도록 약한 참조) */
    private val waitingWidgets: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

}

/*
 * Shows a list of coach mark steps one at a time in a full-screen overlay window added through the
 * activity's WindowManager. show creates the overlay, routes its prev, next and skip buttons back
 * into this controller, and enters step 0. Each step change runs the old step's onExit, then the
 * new step's onEnter, and fades the overlay in. finish removes the window and reports to onFinish.
 * The active flag makes later calls do nothing.
 */
package com.melneto.mstojs2.ui

import android.app.Activity
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager

/** 코치마크 스텝을 오버레이 창에 순서대로 표시. */
class CoachMarkController(
    private val host: Activity,
    private val steps: List<CoachMarkOverlay.CoachMarkStep>,
    private val onFinish: (seen: Boolean) -> Unit,
) {
    private val wm = host.windowManager
    /**
     * A full-screen translucent window that never takes focus; FLAG_NOT_TOUCH_MODAL passes touches
     * outside its bounds to the windows behind.
     */
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.START or Gravity.TOP }

    private var overlay: CoachMarkOverlay? = null
    private var index = 0
    private var active = false

    fun show() {
        if (active || steps.isEmpty()) return
        active = true
        val ov = CoachMarkOverlay(host).apply {
            onPrev = { prev() }
            onNext = { next() }
            onSkip = { skip() }
        }
        overlay = ov
        wm.addView(ov, params)
        ov.attachGlobalListener()
        enterStep(0, -1)
    }

    fun next() {
        if (!active) return
        // With 3 steps, next at index 2 ends the tour instead of entering a step 3.
        if (index >= steps.lastIndex) finish(seen = true)
        else enterStep(index + 1, index)
    }

    fun prev() {
        if (!active || index <= 0) return
        enterStep(index - 1, index)
    }

    fun skip() { if (active) finish(seen = true) }
    fun dismiss() { if (active) finish(seen = true) }

    fun bringToFront() {
        val ov = overlay ?: return
        // Re-adding the view puts it above windows added since; failures are ignored.
        runCatching { wm.removeView(ov); wm.addView(ov, params) }
        ov.recomputePosition()
    }

    private fun enterStep(to: Int, fromIndex: Int) {
        val ov = overlay ?: return
        if (fromIndex in steps.indices) steps[fromIndex].onExit?.invoke()
        index = to
        val step = steps[to]
        step.onEnter?.invoke()
        ov.alpha = 0f
        ov.bind(step, isFirst = index == 0, isLast = index == steps.lastIndex)
        ov.animate().alpha(1f).setDuration(150).start()
    }

    private fun finish(seen: Boolean) {
        if (!active) return
        // Clearing active first makes repeated finish calls return early.
        active = false
        val ov = overlay
        overlay = null
        if (index in steps.indices) steps[index].onExit?.invoke()
        ov?.detachGlobalListener()
        runCatching { wm.removeView(ov) }
        onFinish(seen)
    }
}

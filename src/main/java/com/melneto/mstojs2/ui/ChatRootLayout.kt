package com.melneto.mstojs2.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.LinearLayout

/** Root LinearLayout that draws statusBarColor over the real status bar
 *  area and consumes system insets (edge-to-edge). */
class ChatRootLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {

    var statusBarColor: Int = 0
        set(value) { field = value; postInvalidate() }

    private val statusBarPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun dispatchDraw(canvas: Canvas) {
        // A color of 0 means no bar is drawn. dispatchDraw runs with or without a background (the
        // framework skips draw() for a group without one), after the background and before the
        // children, so children paint over the strip.
        if (statusBarColor != 0 && paddingTop > 0) {
            statusBarPaint.color = statusBarColor
            canvas.drawRect(0f, 0f, width.toFloat(), paddingTop.toFloat(), statusBarPaint)
        }
        super.dispatchDraw(canvas)
    }

    override fun fitSystemWindows(insets: Rect): Boolean {
        // The insets become padding, so paddingTop is the status-bar height. Returning true
        // consumes them, so children don't pad again.
        setPadding(insets.left, insets.top, insets.right, insets.bottom)
        return true
    }
}

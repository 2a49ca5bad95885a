package com.melneto.mstojs2.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** 高度不超过 [setMaxHeightPx] 所设值的 LinearLayout；0 表示不限高。 */
class MaxHeightLinearLayout @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(ctx, attrs, defStyle) {

    private var maxHeightPx = 0

    fun setMaxHeightPx(px: Int) {
        if (px == maxHeightPx) return
        maxHeightPx = px
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var hSpec = heightMeasureSpec
        if (maxHeightPx > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            // 父布局不限高时直接以上限为界；给定精确高度时取两者较小值并保持精确
            hSpec = when (mode) {
                MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
                else -> MeasureSpec.makeMeasureSpec(minOf(size, maxHeightPx), mode)
            }
        }
        super.onMeasure(widthMeasureSpec, hSpec)
    }
}

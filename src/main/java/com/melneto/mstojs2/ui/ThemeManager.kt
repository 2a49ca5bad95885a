/*
 * Resolves colours for views built in code from the active theme of a Context. Every getter asks
 * attr for one theme attribute. Only when the theme leaves that attribute unset does it fall back
 * to a color resource, or, for text on the primary colour, to a black-or-white choice.
 * isDarkPalette, onColor and isLight share one luminance cut, so a background judged dark here
 * always gets white text from onColor.
 */
package com.melneto.mstojs2.ui

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.melneto.mstojs2.R
import com.google.android.material.R as MR

/** 当前主题的配色：从主题属性读取，主题未设置时用 R.color.ui_*_fallback。 */
object ThemeManager {

    // 主色没有单独的回退色，用强调色的回退色；主色上的文字色回退为按主色深浅计算
    fun primaryColor(ctx: Context): Int = attr(ctx, androidx.appcompat.R.attr.colorPrimary) ?: res(ctx, R.color.ui_secondary_fallback)

    fun onPrimaryColor(ctx: Context): Int = attr(ctx, MR.attr.colorOnPrimary) ?: onColor(primaryColor(ctx))

    fun accentColor(ctx: Context): Int = attr(ctx, MR.attr.colorSecondary) ?: res(ctx, R.color.ui_secondary_fallback)

    fun surfaceColor(ctx: Context): Int = attr(ctx, MR.attr.colorSurface) ?: res(ctx, R.color.ui_surface_fallback)

    fun onSurfaceColor(ctx: Context): Int = attr(ctx, MR.attr.colorOnSurface) ?: res(ctx, R.color.ui_on_surface_fallback)

    fun backgroundColor(ctx: Context): Int = attr(ctx, android.R.attr.colorBackground) ?: res(ctx, R.color.ui_bg_fallback)

    /** 背景偏暗即为深色配色 */
    fun isDarkPalette(ctx: Context): Boolean = !isLight(backgroundColor(ctx))

    /** 给定背景上可读的文字色：浅底黑字，深底白字 */
    fun onColor(bg: Int): Int = if (isLight(bg)) 0xFF1B1B1F.toInt() else Color.WHITE

    /**
     * 相对亮度高于 0.179 时黑字的对比度高于白字（两者在此相等），视为浅色。
     * 例如 #3F6FD8 约 0.17 为深色，#F7F8FC 约 0.94 为浅色。
     */
    internal fun isLight(color: Int): Boolean = ColorUtils.calculateLuminance(color) > 0.179

    private fun res(ctx: Context, id: Int): Int = ContextCompat.getColor(ctx, id)

    /** 主题未设置该属性时返回 null */
    private fun attr(ctx: Context, attr: Int): Int? {
        // The lookup resolves against ctx.theme, so activities with different themes get different
        // colours from the same call. recycle sits in finally, so the TypedArray is returned even
        // if getColor throws on a non-colour value.
        val ta = ctx.theme.obtainStyledAttributes(intArrayOf(attr))
        try {
            return if (ta.hasValue(0)) ta.getColor(0, 0) else null
        } finally {
            ta.recycle()
        }
    }
}

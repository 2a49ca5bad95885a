package com.melneto.mstojs2.engine

/**
 * 乐谱中的一个音（或休止）。
 * keyCodes 为空表示休止；sleepMs 为到下一音的间隔；dashes 为间隔符号档位（0..3）；
 * gapUnit 为间隔长度（'*'=1、'~'=2、'-'=4、','=8 累加）；tieGroup > 0 时同组为连音；
 * isSplitPlaceholder 为和弦后拆出的占位休止，转回文本时只写间隔符号。
 */
data class Note(
    val keyCodes: List<Int>,
    val pressMs: Int,
    val sleepMs: Int,
    val dashes: Int,
    val gapUnit: Int,
    val tieGroup: Int = 0,
    val isSplitPlaceholder: Boolean = false
)

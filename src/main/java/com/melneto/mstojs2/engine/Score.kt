/*
 * Bundles a score's notes, positions, starts and char spans; totalMs defaults to the sum of every
 * note's sleepMs.
 */
package com.melneto.mstojs2.engine

import unnamed.CharSpan

data class Score(
    val notes: List<Note>,
    val positions: Map<Int, Pair<Float, Float>>,
    val starts: LongArray = LongArray(0),
    val totalMs: Long = notes.sumOf { it.sleepMs.toLong() },
    val charSpans: List<CharSpan> = emptyList()
)

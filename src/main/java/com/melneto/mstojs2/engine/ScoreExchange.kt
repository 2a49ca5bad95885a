/*
 * Shares the current score text and its intervals between threads through volatile fields.
 */
package com.melneto.mstojs2.engine

object ScoreExchange {
    @Volatile var current: String = ""
    @Volatile var intervals: TextScoreParser.Intervals = TextScoreParser.Intervals.DEFAULT
}

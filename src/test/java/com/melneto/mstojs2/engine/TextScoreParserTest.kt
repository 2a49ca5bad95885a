/*
 * Checks TextScoreParser: parse turns notation into notes with key codes, sleeps, start times,
 * character spans and tie groups. It then covers the three note schemes, ties and legato, refusal
 * of key-less text, the notesToText round trip, validate, estimateTotalMs, and the key-signature
 * and token helpers.
 */
package com.melneto.mstojs2.engine

import com.melneto.mstojs2.engine.TextScoreParser.parse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextScoreParserTest {
    private fun keys(t: String, legato: Boolean = false) = parse(t, legato = legato).notes.map { it.keyCodes }
    private fun sleeps(t: String, legato: Boolean = false) = parse(t, legato = legato).notes.map { it.sleepMs }

    @Test
    fun parseNotesGapsChordsAndRests() {
        val s = parse("c4-d4~e4,f4*g4")
        assertEquals(listOf(400, 200, 800, 100, 400), s.notes.map { it.sleepMs })
        // Defaults are - 400, ~ 200, , 800 and * 100, and the last note gets 400. Starts are the
        // running sums, so the total is 1500 + 400, and each span covers a note with the gap after
        // it.
        assertEquals(listOf(0L, 400L, 600L, 1400L, 1500L), s.starts.toList())
        assertEquals(1900L, s.totalMs)
        assertEquals(listOf(0..2, 3..5, 6..8, 9..11, 12..13), s.charSpans)
        // & 连成和弦；没有间隔的相邻音也同按；0 是休止；开头的间隔与小节线不计
        assertEquals(listOf(listOf(1, 3, 5), listOf(2)), keys("c4&e4&g4,d4"))
        assertEquals(listOf(listOf(1, 2)), keys("c4d4"))
        assertEquals(listOf(listOf(1), emptyList(), listOf(3)), keys("c4-0-e4"))
        // The leading -- and the bars are dropped, leaving c4 with its one - of 400 and d4 with
        // the default.
        assertEquals(listOf(400, 400), sleeps("--c4|-||d4"))
        // 间隔标记改写 - ~ , 与第四个数给 *
        assertEquals(listOf(300, 150, 600, 50, 300), sleeps("c4-d4~e4,f4*g4【间隔】300,150,600,50【勿删】"))
        // With only three numbers, * keeps its 100.
        assertEquals(listOf(100), sleeps("c4*d4【间隔】300,150,600【勿删】").take(1))
        // 同一音后的多个间隔：一个音加一个占位休止
        assertEquals(listOf(listOf(1), emptyList(), listOf(2)), keys("c4-,d4"))
        // c4 takes the - as 400, the added rest takes the , as 800, and d4 gets the default.
        assertEquals(listOf(400, 800, 400), sleeps("c4-,d4"))
    }

    @Test
    fun threeNoteSchemesAndBareDigits() {
        assertEquals(listOf(listOf(1), listOf(8), listOf(15)), keys("c4-c5-c6"))
        // A1, B1 and C1 land on the same keys as c4, c5 and c6.
        assertEquals(listOf(listOf(1), listOf(8), listOf(15)), keys("A1-B1-C1"))
        assertEquals(listOf(listOf(1), listOf(2), listOf(21)), keys("D1-R1-X3"))
        assertEquals(listOf(listOf(1), listOf(2), listOf(7)), keys("1-2-7"))
        assertEquals(TextScoreParser.schemeByStyle(1).toList(), TextScoreParser.schemeFor("A1【间隔】3,2,1【勿删】").toList())
    }

    @Test
    fun tiesRepeatTheChordPerGapAndLegatoSwapsTheRule() {
        val s = parse("c4-&e4--&g4")
        assertEquals(listOf(listOf(1), listOf(3), listOf(3), listOf(3), listOf(5)), s.notes.map { it.keyCodes })
        // e4 opens tie group 1 with one entry of no sleep, then repeats once per - of the run
        // after it, each 400; g4 ends the group.
        assertEquals(listOf(400, 0, 400, 400, 400), s.notes.map { it.sleepMs })
        assertEquals(listOf(0, 1, 1, 1, 0), s.notes.map { it.tieGroup })
        // With legato the first note's sleep drops to 0 while the next still gets 400.
        assertEquals(listOf(0, 400), sleeps("c4-d4", legato = true).take(2))
        // 占位休止的档位：按符号累加封顶 3；连音模式取与时长最近的间隔（300 离 ~ 与 - 一样近，取 ~）
        assertEquals(300 to 3, parse("c4-~*d4").notes[1].let { it.sleepMs to it.dashes })
        // ~* sums to 200 + 100 = 300. In legato, 300 is 100 away from both ~ and -, so the tie
        // goes to ~ and its level 2.
        assertEquals(300 to 2, parse("&c4-~*&d4", legato = true).notes[1].let { it.sleepMs to it.dashes })
    }

    @Test(expected = TextScoreParser.ParseException::class)
    fun scoreWithoutKeysIsRefused() { parse("--,【间隔】1,2,3【勿删】") }

    @Test
    fun notesToTextRoundTrip() {
        for (t in listOf("c4-d4~e4,f4*g4", "c4&e4&g4,,d4", "c4-0-e4", "0-c4", "c4-,e4", "c5-b6&c4")) {
            val notes = parse(t).notes
            assertEquals(t, TextScoreParser.notesToText(notes))
            // Re-parsing the printed text gives equal notes, so notesToText loses nothing that
            // parse keeps.
            assertEquals(notes, parse(TextScoreParser.notesToText(notes)).notes)
        }
        assertEquals("", TextScoreParser.notesToText(emptyList()))
    }

    @Test
    fun validateReportsFirstBadCharacterPerLine() {
        val errs = TextScoreParser.validate("【1=D】c4-d4\nx4-y\n1&2【间隔】1,2,3【勿删】|z")
        assertEquals(listOf(2 to 6, 3 to 14), errs.map { it.line to it.col })
        // Spaces, rests and trailing gaps are accepted, and only the first bad character of a line
        // is reported.
        assertEquals(emptyList<TextScoreParser.SyntaxError>(), TextScoreParser.validate("c4 & e4-0,\n7~*"))
        assertEquals(emptyList<TextScoreParser.SyntaxError>(), TextScoreParser.validate("D1-R1~M2,F2*S3&L3-X3"))   // 第三种记法
    }

    @Test
    fun estimateTotalMsCountsGapsAfterFirstNote() {
        assertEquals(1500, TextScoreParser.estimateTotalMs("--c4-~,*"))
        // Only gaps after the first note count: 300 + 150 + 600, with no time for the last note,
        // unlike parse's totalMs.
        assertEquals(1050, TextScoreParser.estimateTotalMs("c4-d4~e4,f4【间隔】300,150,600【勿删】"))
        assertEquals(60, TextScoreParser.estimateTotalMs("c4*d4", fixedMs = 60))
        assertEquals(0, TextScoreParser.estimateTotalMs("c4&e4"))
    }

    @Test
    fun keySignatureAndTokenHelpers() {
        for (o in 0..6) assertEquals(o, TextScoreParser.extractKeyOffset(TextScoreParser.buildKeyMarker(o) + "c4"))
        assertEquals("", TextScoreParser.buildKeyMarker(0))
        assertEquals("G", TextScoreParser.extractKeySignature("【1=G】c4"))
        assertEquals(null, TextScoreParser.extractKeySignature("【1=H】c4"))
        assertEquals("c4-d4", TextScoreParser.stripKeySignature("【1=F】c4-d4"))
        for (kc in 1..22) assertEquals(kc, TextScoreParser.genericKeyCode(TextScoreParser.keyCodeToToken(kc)))
        assertEquals("?", TextScoreParser.keyCodeToToken(0))
        for (g in 1..20) assertEquals(g, TextScoreParser.gapUnitOfRun(TextScoreParser.gapUnitToSymbol(g)))
        // 13 splits as 8 + 4 + 1, the default 800, 400 and 100 ms of , - and * in 100 ms units.
        assertEquals(",-*", TextScoreParser.gapUnitToSymbol(13))
    }
}

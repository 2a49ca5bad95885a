/*
 * Turns a plain-text score into a Score of timed Note chords and back, with helpers for the
 * interval, key and barline markers embedded in that text. parse strips the interval marker and
 * barlines and picks a naming scheme from the tokens. It then scans the characters once: notes
 * (digits 1–7 or two-character tokens) gather into a chord, gap symbols add duration to it, '0'
 * starts a rest, and '&' sections together with the legato flag choose between split rests and
 * tied chords. Intervals from extractIntervals, or the caller's fallback, give every gap its
 * milliseconds, and summed sleeps give each note its start time. notesToText writes notes back as
 * letter-scheme text, while validate and estimateTotalMs scan the same stripped text without
 * building notes.
 */
package com.melneto.mstojs2.engine

import android.util.Log
import java.util.regex.Pattern
import kotlin.math.abs

object TextScoreParser {

    /**
     * Millisecond lengths per gap symbol: time for '-', time1 for '~', time2 for ',' and time3 for
     * '*'. A time3 equal to INTERVAL_FIXED means the caller's fixedMs is used instead.
     */
    data class Intervals(
        val time: Int,
        val time1: Int,
        val time2: Int,
        val time3: Int = INTERVAL_FIXED
    ) {
        companion object { val DEFAULT = Intervals(400, 200, 800, INTERVAL_FIXED) }
    }

    /**
     * One gap symbol seen while a chord is held in tie mode; emitTieChord turns each one into its
     * own note with this unit, duration and dash increment.
     */
    data class PendingGap(val gapUnit: Int, val sleepMs: Int, val dashInc: Int)

    class ParseException(message: String) : Exception(message)

    /**
     * line counts from 1 by newline; col is the index into the stripped text that validate scans.
     */
    data class SyntaxError(val line: Int, val col: Int, val message: String)

    private const val DEFAULT_PRESS_MS = 35
    private const val INTERVAL_FIXED = 100
    /**
     * Example: time3 150 gives 150 ms per star, while time3 100 gives fixedMs.
     */
    private fun starMs(intervals: Intervals, fixedMs: Int) =
        if (intervals.time3 != INTERVAL_FIXED) intervals.time3 else fixedMs

    /**
     * Index plus one is the key code, so each scheme lists 21 keys as three octaves of seven;
     * parse, schemeByStyle and abcIndexOf rely on this order.
     */
    private val SCHEME_LETTER = arrayOf(
        "c4", "d4", "e4", "f4", "g4", "a4", "b4",
        "c5", "d5", "e5", "f5", "g5", "a5", "b5",
        "c6", "d6", "e6", "f6", "g6", "a6", "b6"
    )
    private val SCHEME_ABC = arrayOf(
        "A1", "A2", "A3", "A4", "A5", "A6", "A7",
        "B1", "B2", "B3", "B4", "B5", "B6", "B7",
        "C1", "C2", "C3", "C4", "C5", "C6", "C7"
    )
    private val SCHEME_SOLFEGE = arrayOf(
        "D1","R1","M1","F1","S1","L1","X1",
        "D2","R2","M2","F2","S2","L2","X2",
        "D3","R3","M3","F3","S3","L3","X3"
    )

    /**
     * Style 1 picks ABC and style 2 solfege; any other value, negatives included, gives the letter
     * scheme.
     */
    fun schemeByStyle(style: Int): Array<String> = when (style) {
        1 -> SCHEME_ABC
        2 -> SCHEME_SOLFEGE
        else -> SCHEME_LETTER
    }

    val ABC_SCHEME: Array<String> get() = SCHEME_ABC

    /**
     * Returns the zero-based position, or -1 when the token is not an ABC name.
     */
    fun abcIndexOf(token: String): Int = SCHEME_ABC.indexOf(token)

    private val MARKER_RE = Regex("【间隔】(\\d+),(\\d+),(\\d+)(?:,(\\d+))?【勿删】")

    /**
     * Only the first marker counts. The groups hold only digits, so a null conversion means a
     * value too large for Int or, for the optional fourth group, no value; either falls back to
     * the DEFAULT field, and DEFAULT.time3 is the fixed-star sentinel.
     */
    fun extractIntervals(text: String): Intervals? {
        val m = MARKER_RE.find(text) ?: return null
        return Intervals(
            m.groupValues[1].toIntOrNull() ?: Intervals.DEFAULT.time,
            m.groupValues[2].toIntOrNull() ?: Intervals.DEFAULT.time1,
            m.groupValues[3].toIntOrNull() ?: Intervals.DEFAULT.time2,
            m.groupValues[4].toIntOrNull() ?: Intervals.DEFAULT.time3
        )
    }

    fun stripMarker(text: String): String = MARKER_RE.replace(text, "")

    /**
     * Matches a single or a double bar, so both vanish before parsing.
     */
    private val BARLINE_RE = Regex("\\|\\|?")

    fun stripBarlines(text: String): String = BARLINE_RE.replace(text, "")

    private val KEY_RE = Regex("【1=([CDEFGAB])】")

    /**
     * Maps C..B to 0..6 in either case; any other character gives -1, which extractKeySignature
     * treats as a reject.
     */
    fun keyOffsetOf(note: Char): Int = when (note.uppercaseChar()) {
        'C' -> 0; 'D' -> 1; 'E' -> 2; 'F' -> 3; 'G' -> 4; 'A' -> 5; 'B' -> 6; else -> -1
    }

    /**
     * Offsets outside 0..6 are clamped, so 9 yields 'B' and -2 yields 'C'.
     */
    fun keyNoteOf(offset: Int): Char = "CDEFGAB"[offset.coerceIn(0, 6)]

    fun extractKeySignature(raw: String): String? {
        val m = KEY_RE.find(raw) ?: return null
        val letter = m.groupValues[1]
        return if (keyOffsetOf(letter[0]) >= 0) letter else null
    }

    /**
     * No marker means C, offset 0.
     */
    fun extractKeyOffset(raw: String): Int =
        extractKeySignature(raw)?.let { keyOffsetOf(it[0]) } ?: 0

    fun stripKeySignature(text: String): String = KEY_RE.replace(text, "")

    /**
     * Offset 0 produces no marker, so C stays the implicit key.
     */
    fun buildKeyMarker(offset: Int): String =
        if (offset == 0) "" else "【1=${keyNoteOf(offset)}】"

    /**
     * Inverse of genericKeyCode in the letter scheme: kc 1 gives idx 0, mod 0, octave 4, "c4"; kc
     * 21 gives idx 20, mod 6, octave 6, "b6"; kc 22 continues to "c7".
     */
    fun keyCodeToToken(kc: Int): String {
        if (kc < 1) {
            Log.w("TextScoreParser", "keyCodeToToken: 非法 keyCode $kc")
            return "?"
        }
        val idx = kc - 1
        val mod = ((idx % 7) + 7) % 7
        val oct = 4 + (idx - mod) / 7
        val noteName = NOTE_IN_OCT.entries.firstOrNull { it.value == mod }?.key ?: run {
            Log.w("TextScoreParser", "keyCodeToToken: 未知白键序号 $mod")
            "c"
        }
        return "$noteName$oct"
    }

    /**
     * Accepts a letter a–g in either case plus one digit: "c4" gives 1, "C5" gives 8, "b6" gives
     * 21. Other letters or a non-digit second character give null.
     */
    fun genericKeyCode(token: String): Int? {
        if (token.length != 2) return null
        val name = token[0].toString().lowercase()
        val oct = token[1].digitToIntOrNull() ?: return null
        val mod = NOTE_IN_OCT[name] ?: return null
        return 1 + mod + (oct - 4) * 7
    }

    private fun detectScheme(text: String): Array<String> = when {
        // Check order decides the scheme. Any lowercase token selects SCHEME_LETTER, and an A–C
        // token beats a D–X token when both appear.
        Pattern.compile("[a-g]\\d").matcher(text).find() -> SCHEME_LETTER
        Pattern.compile("[A-C]\\d").matcher(text).find() -> SCHEME_ABC
        Pattern.compile("[D-X]\\d").matcher(text).find() -> SCHEME_SOLFEGE
        else -> SCHEME_LETTER
    }

    /**
     * Detection runs on marker-stripped text, matching what parse sees apart from barlines.
     */
    fun schemeFor(text: String): Array<String> = detectScheme(stripMarker(text))

    /**
     * Values above 3 clamp to "*", and zero or negative give an empty string.
     */
    fun dashToSymbol(d: Int): String = when (d.coerceIn(0, 3)) {
        3 -> "*"
        2 -> "~"
        1 -> "-"
        else -> ""
    }

    /**
     * Units add per character, so "-~" gives 6 and ",*" gives 9; characters other than the four
     * symbols count as 1.
     */
    fun gapUnitOfRun(chars: String): Int = chars.sumOf { c ->
        when (c) {
            '*' -> 1; '~' -> 2; '-' -> 4; ',' -> 8; else -> 1
        }
    }

    /**
     * Greedy inverse of gapUnitOfRun: 13 takes one ',' for 8, and the remaining 5 gives one '-'
     * and one '*', so ",-*".
     */
    fun gapUnitToSymbol(g: Int): String {
        if (g <= 0) return ""
        return ",".repeat(g / 8) +
                "-".repeat((g % 8) / 4) +
                "~".repeat(((g % 8) % 4) / 2) +
                "*".repeat(((g % 8) % 4) % 2)
    }

    private val NOTE_SEMI = mapOf("c" to 0, "d" to 2, "e" to 4, "f" to 5, "g" to 7, "a" to 9, "b" to 11)
    private val NOTE_IN_OCT = mapOf("c" to 0, "d" to 1, "e" to 2, "f" to 3, "g" to 4, "a" to 5, "b" to 6)

    /**
     * '0' and gap symbols are not note characters here, so an '&' next to them becomes a tie
     * marker.
     */
    private fun isNoteTokenChar(c: Char): Boolean = c.isLetter() || c in '1'..'9'

    // Marks '&' that is not between two note characters: alternately 1 (opens a tie section) and 2 (closes it).
    private fun scanAmpersandRoles(body: String): IntArray {
        val roles = IntArray(body.length)
        val validIdx = ArrayList<Int>()
        for (i in body.indices) {
            if (body[i] != '&') continue
            val left = i > 0 && isNoteTokenChar(body[i - 1])
            val right = i + 1 < body.length && isNoteTokenChar(body[i + 1])
            // Example: in "c4&e4" the '&' sits between '4' and 'e' and keeps role 0, while in
            // "c4-&e4" it follows '-' and becomes a marker.
            if (!left || !right) validIdx.add(i)
        }
        for ((n, idx) in validIdx.withIndex()) {
            // Markers pair in order: the first opens, the second closes and a third opens again,
            // so an unpaired last one leaves its section open to the end of the text.
            roles[idx] = if (n % 2 == 0) 1 else 2
        }
        return roles
    }

    // In legato mode the dash count is the one whose interval lies nearest to the total duration.
    private fun dashesOf(totalMs: Int, bySymbol: Int, legato: Boolean, intervals: Intervals): Int {
        // Outside legato the symbol-based count is used, clamped to 0..3.
        if (!legato) return bySymbol.coerceIn(0, 3)
        // Example with DEFAULT intervals and time3 at 100: totalMs 600 lies 500, 400, 200 and 200
        // from 100, 200, 400 and 800, and minByOrNull keeps the first minimum, giving 1 dash.
        return listOf(3 to intervals.time3, 2 to intervals.time1, 1 to intervals.time, 0 to intervals.time2)
            .minByOrNull { abs(it.second - totalMs) }?.first ?: 0
    }

    fun estimateTotalMs(
        text: String,
        fallback: Intervals = Intervals.DEFAULT,
        fixedMs: Int = INTERVAL_FIXED
    ): Int {
        val intervals = extractIntervals(text) ?: fallback
        val body = stripBarlines(stripMarker(text))
        // Gap symbols and whitespace before the first note are not counted.
        val rest = body.trimStart { it == '-' || it == '~' || it == ',' || it == '*' || it.isWhitespace() }
        val dashes = rest.count { it == '-' }
        val tildes = rest.count { it == '~' }
        val commas = rest.count { it == ',' }
        val stars = rest.count { it == '*' }
        // Example with DEFAULT intervals and fixedMs 100: "c4-~,*" sums 400 + 200 + 800 + 100 =
        // 1500.
        return intervals.time * dashes + intervals.time1 * tildes + intervals.time2 * commas +
                stars * starMs(intervals, fixedMs)
    }

    fun parse(
        text: String,
        fallback: Intervals = Intervals.DEFAULT,
        fixedMs: Int = INTERVAL_FIXED,
        positions: Map<Int, Pair<Float, Float>> = KeyboardEngine.DefaultPositions.layout,
        legato: Boolean = false,
        expandTies: Boolean = false
    ): Score {
        // time3 becomes the star duration actually used, which legato dashesOf compares against.
        val intervals = (extractIntervals(text) ?: fallback).let { it.copy(time3 = starMs(it, fixedMs)) }
        val body = stripBarlines(stripMarker(text))
        // A token missing from the chosen scheme still resolves through genericKeyCode below.
        val scheme = detectScheme(body)

        // Roles are indexed by body position, the same index i uses below.
        val ties = scanAmpersandRoles(body)

        val notes = ArrayList<Note>()
        // Each emitted note adds one range of body indices while noteSrcStart is set, so the spans
        // run parallel to notes.
        val sourceSpans = ArrayList<IntRange>()

        // Key codes of the chord being built; digit 3 is stored as key code 3, which the letter
        // scheme calls e4.
        val keys = ArrayList<Int>()
        var noteSrcStart = -1
        var i = 0
        val n = body.length
        // Milliseconds and clamped dash count gathered from gap symbols since the current chord or
        // rest began; every flush resets both.
        var bufSleepMs = 0
        var bufDash = 0
        // Set once a chord is flushed or a '0' is read; until then a new chord drops any buffered
        // duration.
        var bufNoteEmitted = false
        var pendingRest = false
        var restIsDelim = false
        // True inside an '&' section; comparing it with legato decides between tie and split
        // handling of gaps.
        var lastUnitWasAmp = false
        // Gap length in units ('*' 1, '~' 2, '-' 4, ',' 8) for the note being built; a note with
        // no gap keeps 1.
        var noteGapUnit = 1
        var tieGroupCounter = 0
        val pendingGaps = mutableListOf<PendingGap>()
        var lastDelim: Char? = null
        // True right after a gap symbol. The next note then closes the held chord, while notes
        // with no gap between them join one chord.
        var afterGap = false

        // A tied chord is a zero-length press followed by one note per pending gap, all in the same tie group.
        fun emitTieChord(curStart: Int) {
            val gid = ++tieGroupCounter
            notes.add(Note(ArrayList(keys), DEFAULT_PRESS_MS, 0, 0, 1, gid))
            // Every note of the group gets the same source range; maxOf keeps it non-empty when
            // curStart equals noteSrcStart.
            if (noteSrcStart >= 0) sourceSpans.add(IntRange(noteSrcStart, maxOf(noteSrcStart, curStart - 1)))
            for (gp in pendingGaps) {
                notes.add(Note(
                    keys.toList(), DEFAULT_PRESS_MS,
                    gp.sleepMs,
                    dashesOf(gp.sleepMs, gp.dashInc, legato, intervals),
                    gp.gapUnit, gid
                ))
                if (noteSrcStart >= 0) sourceSpans.add(IntRange(noteSrcStart, maxOf(noteSrcStart, curStart - 1)))
            }
        }

        // Emits the held chord with its buffered gap as sleep, or intervals.time when no gap
        // followed, then resets the buffers; with no keys held it does nothing.
        fun flushChord(curStart: Int) {
            if (keys.isNotEmpty()) {
                if (pendingGaps.isNotEmpty()) {
                    emitTieChord(curStart)
                } else {
                    notes.add(Note(ArrayList(keys), DEFAULT_PRESS_MS,
                        if (bufSleepMs > 0) bufSleepMs else intervals.time,
                        dashesOf(if (bufSleepMs > 0) bufSleepMs else intervals.time, bufDash, legato, intervals),
                        noteGapUnit))
                    if (noteSrcStart >= 0) sourceSpans.add(IntRange(noteSrcStart, curStart - 1))
                }
                keys.clear(); bufSleepMs = 0; bufDash = 0; noteGapUnit = 1
                pendingGaps.clear()
                bufNoteEmitted = true
            }
        }

        // Emits the pending rest the same way; a rest made by splitting a gap run is marked
        // isSplitPlaceholder, so notesToText writes only its gap.
        fun flushRest(curStart: Int) {
            if (pendingRest) {
                notes.add(Note(emptyList(), DEFAULT_PRESS_MS,
                    if (bufSleepMs > 0) bufSleepMs else intervals.time,
                    dashesOf(if (bufSleepMs > 0) bufSleepMs else intervals.time, bufDash, legato, intervals),
                    noteGapUnit, isSplitPlaceholder = restIsDelim))
                if (noteSrcStart >= 0) sourceSpans.add(IntRange(noteSrcStart, curStart - 1))
                pendingRest = false; restIsDelim = false
                bufSleepMs = 0; bufDash = 0; noteGapUnit = 1
                pendingGaps.clear()
            }
        }

        fun gapUnitOf(c: Char?): Int = when (c) {
            '*' -> 1
            '~' -> 2
            '-' -> 4
            ',' -> 8
            else -> 1
        }

        loop@ while (i < n) {
            val c = body[i]
            when {
                // A digit note first flushes a pending rest, and after a gap it closes the
                // previous chord before starting a new one.
                c in '1'..'7' -> {
                    val offset = c.digitToInt()
                    if (pendingRest) flushRest(i)
                    if (afterGap && keys.isNotEmpty()) flushChord(i)
                    if (keys.isEmpty()) {
                        if (!bufNoteEmitted && bufSleepMs > 0) bufSleepMs = 0
                        noteSrcStart = i
                    }
                    keys.add(offset)
                    lastDelim = null; afterGap = false; i += 1

                }
                c.isLetter() -> {
                    // Example: with SCHEME_ABC, "C4" is index 17 and becomes key code 18, while
                    // "D4" is absent from that scheme and genericKeyCode gives 2.
                    if (i + 1 < n && body[i + 1].isDigit()) {
                        val tok = body.substring(i, i + 2)
                        val idx = scheme.indexOf(tok)
                        val kc = if (idx >= 0) idx + 1 else genericKeyCode(tok)
                        if (kc != null) {
                            if (pendingRest) flushRest(i)
                            if (afterGap && keys.isNotEmpty()) flushChord(i)
                            if (keys.isEmpty()) {
                                if (!bufNoteEmitted && bufSleepMs > 0) bufSleepMs = 0
                                noteSrcStart = i
                            }
                            keys.add(kc)
                            lastDelim = null; afterGap = false; i += 2

                            continue@loop
                        }
                    }
                    // With no valid token only the letter is skipped, and a following digit is
                    // read on the next pass.
                    i += 1
                }
                c == '&' -> {
                    // Role-0 ampersands change nothing, because chord membership comes from
                    // adjacency alone.
                    when (ties[i]) { 1 -> lastUnitWasAmp = true; 2 -> lastUnitWasAmp = false }
                    i += 1
                    lastDelim = null
                }
                c == '-' || c == '~' || c == ',' || c == '*' -> {
                    // A gap after a finished chord closes it and continues as a placeholder rest,
                    // unless the tie state differs from the legato mode.
                    if (lastUnitWasAmp == legato && afterGap && keys.isNotEmpty()) {
                        // Example, not legato and outside '&': "c4---" with DEFAULT intervals
                        // gives c4 with 400 ms and unit 4, then one placeholder rest with 800 ms
                        // and unit 8 from the last two dashes.
                        flushChord(i)
                        pendingRest = true
                        noteSrcStart = i
                        bufSleepMs = 0; bufDash = 0
                        noteGapUnit = 1
                        restIsDelim = true
                        afterGap = false
                    }
                    // Gaps before any note spend no time, so a leading "--c4" starts at once.
                    if (keys.isEmpty() && !pendingRest && !afterGap) {
                        noteGapUnit = 1
                        lastDelim = null
                        i += 1
                        continue@loop
                    }
                    val unit = gapUnitOf(c)
                    // The first gap after a note adds its unit minus 1 to the starting 1, so a
                    // single '-' gives 4, matching gapUnitOfRun("-"); later gaps add their full
                    // unit.
                    noteGapUnit += if (afterGap) unit else unit - 1
                    var durMs = 0
                    var dashRaw = 0
                    when (c) {
                        '-' -> { durMs = intervals.time;  dashRaw = 1; bufSleepMs += durMs; bufDash = (bufDash + 1).coerceAtMost(3) }
                        '~' -> { durMs = intervals.time1; dashRaw = 2; bufSleepMs += durMs; bufDash = (bufDash + 2).coerceAtMost(3) }
                        ',' -> { durMs = intervals.time2; dashRaw = 0; bufSleepMs += durMs; bufDash = 0 }
                        '*' -> { durMs = starMs(intervals, fixedMs); dashRaw = 3; bufSleepMs += durMs; bufDash = (bufDash + 3).coerceAtMost(3) }
                    }
                    // In tie mode each gap is also kept separately. Example, legato: "c4--" yields
                    // a 0 ms press and two 400 ms notes, all in tie group 1.
                    if (keys.isNotEmpty() && lastUnitWasAmp != legato) {
                        pendingGaps.add(PendingGap(unit, durMs, dashRaw))
                    }
                    lastDelim = c
                    i += 1
                    afterGap = true
                }
                // '0' closes whatever is open and starts a rest that collects the following gaps;
                // with no gaps it lasts intervals.time.
                c == '0' -> {
                    if (pendingRest) flushRest(i)
                    flushChord(i)
                    pendingRest = true
                    bufSleepMs = 0; bufDash = 0
                    bufNoteEmitted = true
                    noteSrcStart = i
                    i += 1
                    lastDelim = null; afterGap = false
                }
                else -> i += 1
            }
        }

        if (keys.isNotEmpty()) {
            // A chord that ends the text right after a gap symbol is emitted with unit 1;
            // otherwise flushChord keeps its accumulated unit.
            if (afterGap && lastDelim in setOf('*', '~', '-', ',')) {
                if (pendingGaps.isNotEmpty()) emitTieChord(i)
                else {
                    notes.add(Note(ArrayList(keys), DEFAULT_PRESS_MS,
                        if (bufSleepMs > 0) bufSleepMs else intervals.time,
                        dashesOf(if (bufSleepMs > 0) bufSleepMs else intervals.time, bufDash, legato, intervals),
                        1))
                    if (noteSrcStart >= 0) sourceSpans.add(IntRange(noteSrcStart, maxOf(noteSrcStart, i - 1)))
                }
                keys.clear(); bufSleepMs = 0; bufDash = 0; pendingGaps.clear(); bufNoteEmitted = true
            } else flushChord(i)
        }
        if (pendingRest) flushRest(i)
        // Text with no chord or rest, such as only gaps or unknown characters, throws.
        if (notes.isEmpty()) throw ParseException("还没有按发声的键吧😂")

        // Each note starts once the earlier sleeps have run: sleeps 0, 400, 400 give starts 0, 0,
        // 400 and a total of 800.
        val timeline = LongArray(notes.size)
        var total = 0L
        for (idx in notes.indices) {
            timeline[idx] = total
            total += notes[idx].sleepMs.toLong()
        }

        return Score(notes, positions, timeline, total, sourceSpans)
    }

    /**
     * Writes key codes in the letter scheme, joining chord keys with '&' and writing an empty
     * chord as "0".
     */
    fun notesToText(notes: List<Note>): String {
        if (notes.isEmpty()) return ""
        val sb = StringBuilder()
        for ((i, n) in notes.withIndex()) {
            // A note sharing its tie group with the previous one continues that group and writes
            // only its gap; isAmpEnd marks the first note of a group, which writes keys but no
            // gap.
            val isAmpMiddle = n.tieGroup > 0 && i > 0 && notes[i - 1].tieGroup == n.tieGroup
            val isAmpEnd = n.tieGroup > 0 && (i == 0 || notes[i - 1].tieGroup != n.tieGroup)
            val ph = n.isSplitPlaceholder
            if (!isAmpMiddle && !ph) {
                sb.append(if (n.keyCodes.isEmpty()) "0"
                          else n.keyCodes.joinToString("&") { keyCodeToToken(it) })
            }
            // Example: a group holding a unit-1 press and two unit-4 notes prints "c4--", and an
            // untied last note with unit 1 gets no trailing symbol.
            if (isAmpMiddle || (!isAmpEnd && (ph || i < notes.size - 1 || n.gapUnit > 1))) {
                sb.append(gapUnitToSymbol(n.gapUnit))
            }
        }
        return sb.toString()
    }

    private val NOTE_SET = setOf('c','d','e','f','g','a','b','C','D','E','F','G','A','B','R','M','S','L','X')
    private val INTERVAL_SET = setOf('-', '~', ',', '*')

    /**
     * Reports at most one error per line, the first illegal character; digits 8 and 9 and any
     * punctuation other than the gap symbols are rejected.
     */
    fun validate(text: String): List<SyntaxError> {
        val errs = ArrayList<SyntaxError>()
        // Key signature, marker and barlines are removed first, so their characters never count as
        // errors.
        val body = stripBarlines(stripMarker(stripKeySignature(text)))
        var line = 1
        loop@ for ((col, ch) in body.withIndex()) {
            when {
                ch == '\n' -> line++
                ch in NOTE_SET || ch in INTERVAL_SET || ch == '&' || ch in '1'..'7' || ch == '0' || ch.isWhitespace() -> Unit
                else -> if (errs.none { it.line == line }) errs.add(
                    SyntaxError(line, col, "非法字符「$ch」：仅允许音符 c~b（可带八度 1~7）、间隔 -~,*、和弦 &")
                )
            }
        }
        return errs
    }
}

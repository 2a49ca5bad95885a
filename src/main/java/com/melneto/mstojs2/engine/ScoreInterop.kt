/*
 * Converts text scores between formats through an intermediate text of note names (c4 to c6) and
 * delay symbols, followed by three millisecond intervals between the 【间隔】 and 【勿删】 markers.
 * smToSmtj builds that text from numbered notes plus a trailing bracketed speed. The other four
 * functions first locate the marker, read the three numbers and rewrite only the text before it.
 * Failures are reported through MessageNotifier and signalled by a null return. KEY_MAP gives
 * 1-based row and column positions, which the two touch-script writers use to index
 * caller-supplied coordinate arrays.
 */
package com.melneto.mstojs2.engine

import com.google.gson.Gson
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import unnamed.MessageNotifier

/**
 * 乐谱互转引擎。
 * SM → SMTJ（过渡格式）→ AJJL、AT、STT，以及 SMTJ → SM
 */
object ScoreInterop {

    // ── SM 与基准格式 ──

    /**
     * SM 乐谱 → SMTJ（过渡格式），追加【间隔】…【勿删】标记。
     * @return SMTJ 字符串，失败返回 null
     */
    fun smToSmtj(text: String): String? {
        // Input without any "w" followed by a digit has no duration marks and is rejected before
        // the speed is read.
        if (!Pattern.compile("w\\d").matcher(text).find()) {
            MessageNotifier.showMessage(MSG_SCORE_FORMAT_ERR); return null
        }
        val speedRegex = Regex("【(.*?)】")
        val speedResult = speedRegex.find(text) ?: run {
            MessageNotifier.showMessage(MSG_SPEED_ZERO); return null
        }
        // A non-numeric or zero speed is rejected, so the divisions below cannot divide by zero.
        val speed = speedResult.groupValues[1].toIntOrNull()?.takeIf { it != 0 } ?: run {
            MessageNotifier.showMessage(MSG_SPEED_ZERO); return null
        }
        // For example, speed 100 gives 300, 150 and 600 ms, and integer division truncates.
        val tStep = 30000 / speed
        val tTour = 15000 / speed
        val tVolume = 60000 / speed

        // The speed bracket and everything after it are dropped.
        var work = text.substring(0, speedResult.range.first)
        // Order matters here because "w16" and "w32" must be replaced before "w1", or "w16" would
        // become four commas followed by "6". Each w4 becomes one comma, so w2 and w1 become two
        // and four commas.
        work = work
            .replace("(", "").replace(")", "")
            .replace("l1", "c4").replace("l2", "d4").replace("l3", "e4")
            .replace("l4", "f4").replace("l5", "g4").replace("l6", "a4").replace("l7", "b4")
            .replace("m1", "c5").replace("m2", "d5").replace("m3", "e5").replace("m4", "f5")
            .replace("m5", "g5").replace("m6", "a5").replace("m7", "b5")
            .replace("h1", "c6")
            .replace("w4", ",").replace("w8", "-").replace("w16", "~").replace("w32", "*").replace("w1", ",,,,").replace("w2", ",,")
            .replace(" ", "")
        work += "【间隔】$tStep,$tTour,$tVolume【勿删】"
        return work
    }

    /**
     * SMTJ → AJJL 本子格式。
     */
    fun smtjToAjjl(text: String, x: IntArray, y: IntArray): String? {
        // The lazy groups split the marker contents at its first two commas. A non-integer field
        // makes toInt throw rather than return null.
        val m = Regex("【间隔】(.*?),(.*?),(.*?)【勿删】")
        val r = m.find(text) ?: run {
            MessageNotifier.showMessage(MSG_MISSING_INTERVAL); return null
        }
        val tStep = r.groupValues[1].toInt()
        val tTour = r.groupValues[2].toInt()
        val tVolume = r.groupValues[3].toInt()
        // Delay symbols are replaced before note names, because the note output contains commas
        // that would otherwise become delays. "*" is a fixed 100 ms delay and "&" is a zero delay.
        var res = text.substring(0, text.indexOf("【间隔】"))
            .replace("-", "Delay $tStep\n")
            .replace("~", "Delay $tTour\n")
            .replace(",", "Delay $tVolume\n")
            .replace("*", "Delay 100\n")
            .replace("&", "Delay 0\n")
        // The row indexes y and the column indexes x, both 1-based, so y needs 3 entries and x
        // needs 5. AJJL writes y before x.
        for ((k, i) in KEY_MAP) {
            res = res.replace(k, "TouchDownEvent ${y[i.first - 1]},${x[i.second - 1]},3\nTouchUpEvent 3\n")
        }
        return res
    }

    /**
     * SMTJ → AT 本子格式。
     */
    fun smtjToAt(text: String, x: IntArray, y: IntArray): String? {
        val m = Regex("【间隔】(.*?),(.*?),(.*?)【勿删】")
        val r = m.find(text) ?: run {
            MessageNotifier.showMessage(MSG_MISSING_INTERVAL); return null
        }
        val tStep = r.groupValues[1].toInt()
        val tTour = r.groupValues[2].toInt()
        val tVolume = r.groupValues[3].toInt()
        // Milliseconds are multiplied by 1000 for usleep. Only the comma delay ends a line.
        var res = text.substring(0, text.indexOf("【间隔】"))
            .replace("-", "usleep(${tStep * 1000});")
            .replace("~", "usleep(${tTour * 1000});")
            .replace(",", "usleep(${tVolume * 1000});\n")
            .replace("*", "usleep(100000);")
            .replace("&", "")
        // Unlike AJJL, tap takes x before y.
        for ((k, i) in KEY_MAP) {
            res = res.replace(k, "tap(${x[i.second - 1]},${y[i.first - 1]});usleep(3000);\n")
        }
        return "appActivate(\"com.netease.sky\");\n$res"
    }

    /**
     * SMTJ → SM（还原），返回乐谱与速度。
     */
    fun smtjToSm(text: String): Pair<String, Int>? {
        val m = Regex("【间隔】(.*?),(.*?),(.*?)【勿删】")
        val r = m.find(text) ?: run {
            MessageNotifier.showMessage(MSG_MISSING_INTERVAL); return null
        }
        val intervals = listOf(
            r.groupValues[1] to ("-" to "w8 "),
            r.groupValues[2] to ("~" to "w16 "),
            r.groupValues[3] to ("," to "w4 ")
        )
        // The intervals are compared as raw strings.
        if (intervals[0].first == intervals[1].first ||
            intervals[1].first == intervals[2].first ||
            intervals[0].first == intervals[2].first
        ) { MessageNotifier.showMessage(MSG_INTERVAL_DUP); return null }

        // The intervals are ordered from largest to smallest number. The default mapping sends
        // each symbol back to the w-mark it came from.
        val sorted = intervals.sortedByDescending { it.first.toInt() }
        val smSpeed: Int
        var s0 = sorted[0].second.first; var s1 = sorted[1].second.first; var s2 = sorted[2].second.first
        var a0 = sorted[0].second.second; var a1 = sorted[1].second.second; var a2 = sorted[2].second.second
        // 两组常见间隔使用固定的符号映射与速度
        if (intervals[0].first == "50" && intervals[1].first == "200" && intervals[2].first == "800") {
            // Two fixed interval sets override both the symbol mapping and the speed. For 50, 200
            // and 800, a comma becomes two w4 marks.
            smSpeed = 150
            s0 = ","; a0 = "w4 w4 "; s1 = "~"; a1 = "w8 "; s2 = "-"; a2 = "w32 "
        } else if (intervals[0].first == "25" && intervals[1].first == "200" && intervals[2].first == "800") {
            smSpeed = 300
            s0 = ","; a0 = "w1 "; s1 = "~"; a1 = "w4 "; s2 = "-"; a2 = "w32 "
        } else {
            // Example: intervals 300, 150 and 600 give 60000 / 600 = 100, which is the speed
            // smToSmtj started from.
            smSpeed = 60000 / sorted[0].first.toInt()
        }

        // Note names are rewritten first. The chained symbol replacements then produce only
        // w-marks and spaces, so later replacements never re-match earlier output.
        val sm = text.substring(0, text.indexOf("【间隔】"))
            .replace("c4", "l1 ").replace("d4", "l2 ").replace("e4", "l3 ").replace("f4", "l4 ")
            .replace("g4", "l5 ").replace("a4", "l6 ").replace("b4", "l7 ")
            .replace("c5", "m1 ").replace("d5", "m2 ").replace("e5", "m3 ").replace("f5", "m4 ")
            .replace("g5", "m5 ").replace("a5", "m6 ").replace("b5", "m7 ")
            .replace("c6", "h1 ")
            .replace(s0, a0).replace(s1, a1).replace(s2, a2)
            .replace("*", "w16 ").replace("&", "")
        return sm to smSpeed
    }

    // ── SMTJ → STT 本子乐谱（JSON 数组格式）──

    fun smtjToStt(text: String, author: String): String? {
        val m = Regex("【间隔】(.*?),(.*?),(.*?)【勿删】")
        val r = m.find(text) ?: run {
            MessageNotifier.showMessage(MSG_MISSING_INTERVAL); return null
        }
        val tStep = r.groupValues[1].toInt()
        val tTour = r.groupValues[2].toInt()
        val tVolume = r.groupValues[3].toInt()
        var time = 0
        var minInterval = max(tStep, max(tTour, tVolume))
        // Each symbol becomes a two-character token, so the loop can read the text in fixed
        // two-character steps, like the note names.
        val noteStr = text.substring(0, text.indexOf("【间隔】"))
            .replace("&", "t0").replace("-", "t1").replace("~", "t2").replace(",", "t3").replace("*", "t4")

        data class Note(val time: Int, val key: Int)
        val rawNotes = mutableListOf<Note>()
        var i = 0
        // A trailing odd character yields a one-character token, which matches neither pattern and
        // aborts.
        while (i < noteStr.length) {
            val j = min(i + 2, noteStr.length)
            val tone = noteStr.substring(i, j)
            if (Pattern.compile("t\\d").matcher(tone).matches()) {
                time += when (tone) {
                    "t1" -> tStep; "t2" -> tTour; "t3" -> tVolume; "t4" -> 100; else -> 0
                }
            } else {
                val notes = arrayOf("c4","d4","e4","f4","g4","a4","b4","c5","d5","e5","f5","g5","a5","b5","c6")
                val k = notes.indexOf(tone)
                // The key is the note's index, from 0 to 14.
                if (k >= 0) rawNotes.add(Note(time, k))
                else { MessageNotifier.showMessage("$MSG_SCORE_INVALID_PREFIX$tone"); return null }
            }
            i = j
        }

        val bpm: Int
        // When the intervals are in a 1:2:4 ratio, for example 150, 300 and 600, the bpm is 60000
        // / 150 = 400.
        if (tStep == 2 * tTour && tVolume == 2 * tStep) {
            bpm = 60000 / tTour
        } else {
            val intervals = listOf(tTour, tVolume, 100)
            // minInterval becomes at least 100 and at least the largest interval. It is then
            // lowered to the smallest positive gap between consecutive notes, and zero gaps are
            // skipped.
            for (x in intervals) minInterval = max(minInterval, x)
            for (idx in 1 until rawNotes.size) {
                val t2 = rawNotes[idx].time - rawNotes[idx - 1].time
                if (t2 in 1 until minInterval) minInterval = t2
            }
            bpm = 60000 / minInterval
        }

        val root = mapOf(
            "name" to "Untitle", "author" to author,
            "arrangedBy" to "", "transcribedBy" to "光遇乐谱转js",
            "permission" to "", "bpm" to (bpm + 0.5).toInt(),
            "bitsPerPage" to 16, "pitchLevel" to 0,
            "songNotes" to rawNotes.map { mapOf("time" to it.time, "key" to "1Key${it.key}") }
        )
        // The single song object is wrapped in a list, so the result is a JSON array.
        return Gson().toJson(listOf(root))
    }

    // ── 键位映射表：音名 → (行, 列) ──

    private val KEY_MAP = mapOf(
        "c4" to (1 to 1), "d4" to (1 to 2), "e4" to (1 to 3), "f4" to (1 to 4),
        "g4" to (1 to 5), "a4" to (2 to 1), "b4" to (2 to 2), "c5" to (2 to 3),
        "d5" to (2 to 4), "e5" to (2 to 5), "f5" to (3 to 1), "g5" to (3 to 2),
        "a5" to (3 to 3), "b5" to (3 to 4), "c6" to (3 to 5)
    )

    // ── 错误消息 ──

    const val MSG_SCORE_FORMAT_ERR = "乐谱格式有误，请检查是否含有w1,w2等速度标识"
    /**
     * This message is shown when the speed bracket is missing, non-numeric or zero.
     */
    const val MSG_SPEED_ZERO = "请在乐谱结尾用【】包裹速度，如：【100】"
    const val MSG_MISSING_INTERVAL = "请填入带有【间隔】的专用乐谱"
    const val MSG_INTERVAL_DUP = "请确保三个间隔各不相同"
    const val MSG_SCORE_INVALID_PREFIX = "乐谱出现错误字符:"
}

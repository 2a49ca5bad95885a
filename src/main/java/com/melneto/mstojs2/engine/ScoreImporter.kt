/*
 * Turns pasted input into score text: plain text is returned trimmed, and JSON goes to fromJson.
 * fromJson tries a single object first, then an array, and picks a converter by the keys it finds
 * (bpm/songNotes, pitches, or pitch/midi). The converters turn time gaps into separator characters
 * and numbers into note names such as "e5". Parse failures are swallowed, and the raw JSON is
 * returned instead.
 */
package com.melneto.mstojs2.engine

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ScoreImporter {
    private val gson = Gson()
    /**
     * Holds c4 to b6, indexed as octave times 7 plus letter position.
     */
    private val NAMES = arrayOf(
        "c4", "d4", "e4", "f4", "g4", "a4", "b4",
        "c5", "d5", "e5", "f5", "g5", "a5", "b5",
        "c6", "d6", "e6", "f6", "g6", "a6", "b6"
    )

    fun importText(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return ""
        // Any other text is taken as an already finished score.
        if (s.startsWith("{") || s.startsWith("[")) return fromJson(s)
        return s
    }

    private fun fromJson(json: String): String {
        // A top-level array makes this parse throw, and the catch lets the array attempt below
        // run. An empty result from fromSttObject is returned as it is, not passed on.
        try {
            val obj = gson.fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type)
            if (obj != null) {
                val text = obj["ms"] as? String ?: obj["score"] as? String ?: obj["content"] as? String
                if (text != null && text.isNotBlank()) return text
                // 单个 STT 对象
                if (obj.containsKey("bpm") || obj.containsKey("songNotes")) {
                    return fromSttObject(obj)
                }
                (obj["notes"] as? List<*>)?.let { return notesToScore(it) }
            }
        } catch (_: Throwable) {}
        // An object whose keys matched nothing also reaches here, fails to parse as an array, and
        // is returned raw.
        try {
            val arr = gson.fromJson(json, Array<Any>::class.java)
            if (arr != null && arr.isNotEmpty()) {
                val first = arr[0] as? Map<*, *>
                if (first != null) {
                    when {
                        first.containsKey("bpm") || first.containsKey("songNotes") -> return fromSttArray(arr.toList())
                        first.containsKey("pitches") -> return fromStjArray(arr.toList())
                        first.containsKey("pitch") || first.containsKey("midi") -> return notesToScore(arr.toList())
                    }
                }
                // Element shapes not matched above still go to notesToScore, which returns "" if
                // no element has a pitch.
                return notesToScore(arr.toList())
            }
        } catch (_: Throwable) {}
        return json
    }

    private fun fromStjArray(list: List<*>): String {
        if (list.isEmpty()) return ""
        val b = StringBuilder()
        for ((i, el) in list.withIndex()) {
            val m = el as Map<*, *>
            val pitches = (m["pitches"] as? Number)?.toInt() ?: continue
            // Three octaves, 0..20; e.g. 9 is "e" with octave 9/7+4, giving "e5".
            if (pitches < 0 || pitches >= STJ_TAB.size * 3) continue
            val token = STJ_TAB[pitches % 7] + (pitches / 7 + 4)
            var ms = (m["time"] as? Number)?.toInt() ?: 0
            // A zero gap gives "&". Index 0 gets no separator, but skipped elements still count
            // toward the index, so the first kept note may get one.
            var sep = if (ms == 0) "&" else ""
            if (i == 0) {
                sep = ""
            } else {
                // Greedy, with a 10 ms tolerance: a 325 ms gap gives "~" (125 left), then "*" (25
                // left), then "-" (0 left).
                while (ms >= 10) {
                    when {
                        ms >= 790 -> { ms -= 800; sep += "," }
                        ms >= 190 -> { ms -= 200; sep += "~" }
                        ms >= 90 -> { ms -= 100; sep += "*" }
                        else -> { ms -= 25; sep += "-" }
                    }
                }
            }
            b.append(sep).append(token)
        }
        if (b.isEmpty()) return ""
        // The trailer lists the step sizes of "-", "~" and ",".
        return b.append("【间隔】25,200,800【勿删】").toString()
    }

    private fun fromSttArray(list: List<*>): String {
        // Only the first song is read; a missing or non-positive bpm, or an empty note list, gives
        // "".
        val obj = list.firstOrNull() as? Map<*, *> ?: return ""
        val bpm = (obj["bpm"] as? Number)?.toDouble() ?: 0.0
        if (bpm <= 0) return ""
        // At bpm 120, s16 is 1000 ms, s8 is 500 ms and s4 is 2000 ms.
        val s16 = (120000 / bpm).toInt()
        val s8 = (60000 / bpm).toInt()
        val s4 = (240000 / bpm).toInt()
        val notes = (obj["songNotes"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
        if (notes.isEmpty()) return ""
        val b = StringBuilder()
        var prev = 0.0
        for ((i, n) in notes.withIndex()) {
            val time = (n["time"] as? Number)?.toDouble() ?: 0.0
            var delta = time - prev
            val sep = if (i > 0) {
                if (delta <= 0) "&"
                else {
                    var sb = ""
                    // Steps are tried in the order s4, s16, s8, then 100 ms; at bpm 120 a 1600 ms
                    // gap gives "-~*".
                    while (delta >= 10) {
                        when {
                            delta >= s4 - 10 -> { delta -= s4.toDouble(); sb += "," }
                            delta >= s16 - 10 -> { delta -= s16.toDouble(); sb += "-" }
                            delta >= s8 - 10 -> { delta -= s8.toDouble(); sb += "~" }
                            else -> { delta -= 100.0; sb += "*" }
                        }
                    }
                    sb
                }
            } else ""
            // The decimal number after "Key" indexes STT_KEYS; e.g. "Key14" gives "c6". Out-of-range or
            // unparsable keys are dropped.
            val keyIndex = (n["key"] as? String)?.let { ks ->
                Regex("Key(.+)").find(ks)?.groupValues?.getOrNull(1)?.toIntOrNull()
            }
            val pitchName = keyIndex?.let { STT_KEYS.getOrNull(it) }
            // prev moves only when a note is emitted, so a dropped key's time folds into the next
            // gap, measured from 0 if nothing has been emitted yet.
            if (pitchName != null) {
                b.append(sep).append(pitchName)
                prev = time
            }
        }
        if (b.isEmpty()) return ""
        b.append("【间隔】$s16,$s8,$s4【勿删】")
        return b.toString()
    }

    private val STT_KEYS = arrayOf(
        "c4", "d4", "e4", "f4", "g4", "a4", "b4",
        "c5", "d5", "e5", "f5", "g5", "a5", "b5",
        "c6"
    )

    private val STJ_TAB = arrayOf("c", "d", "e", "f", "g", "a", "b")

    private fun fromSttObject(obj: Map<*, *>): String =
        fromSttArray(listOf(obj))

    private fun notesToScore(notes: List<*>): String {
        // Non-map entries and entries without a pitch are dropped; time falls back to start, then
        // to 0, and the notes are sorted by it.
        val list = notes.mapNotNull { el ->
            val m = el as? Map<*, *> ?: return@mapNotNull null
            val pitch = (m["pitch"] as? Number)?.toInt() ?: (m["midi"] as? Number)?.toInt() ?: return@mapNotNull null
            val time = (m["time"] as? Number)?.toDouble() ?: (m["start"] as? Number)?.toDouble() ?: 0.0
            Pair(pitch, time)
        }.sortedBy { it.second }
        if (list.isEmpty()) return ""
        val b = StringBuilder()
        var prevTime = list.first().second
        for ((i, note) in list.withIndex()) {
            val pitch = note.first
            val time = note.second
            if (i > 0) {
                var dt = time - prevTime
                if (dt < 0) dt = 0.0
                // Gaps are in the input's own units and no trailer is added: times 0, 0.1, 0.6 and
                // 1.5 give "~", "-" and ",".
                b.append(if (dt < 0.2) "~" else if (dt > 0.8) "," else "-")
            }
            b.append(nameForPitch(pitch))
            prevTime = time
        }
        return b.toString()
    }

    private fun nameForPitch(pitch: Int): String {
        // MIDI pitch to white key, a sharp to the key below: 62 is d4, 73 is c5. Pitches below 60
        // clamp to c4 and above 95 to b6.
        val p = (pitch - 60).coerceIn(0, 35)
        // p / 12 * 7 picks the octave block in NAMES and the table picks the letter: 95 gives
        // index 14 + 6, which is b6.
        return NAMES[p / 12 * 7 + intArrayOf(0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6)[p % 12]]
    }
}

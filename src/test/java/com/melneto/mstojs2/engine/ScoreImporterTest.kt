/*
 * Checks ScoreImporter and ScoreInfo turning other formats into the app's notation. The inputs are
 * an encrypted STT in a playlist item played by PlayerController, STT objects and arrays, pitch
 * and MIDI note lists, plain text and text fields. smtj is the shared sample, a score with its gap
 * marker 300,150,600.
 */
package com.melneto.mstojs2.engine

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.audio.PlaylistManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScoreImporterTest {
    private val smtj = "c5,d5-e5~c4&g5【间隔】300,150,600【勿删】"

    @Test
    fun encryptedSttPlaylistItemPlaysAsItsScore() {
        // 播放列表里的加密 STT：解密 → maybeConvert → 解析 → 播放
        val stt = ScoreInterop.smtjToStt(smtj, "me")!!
        val enc = "MSENC:" + Base64.encodeToString(stt.toByteArray(), Base64.NO_WRAP)
        assertTrue(ScoreInfo.isEncrypted(enc))
        assertEquals(stt, ScoreInfo.decrypt(enc))
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // PlayerController keeps the current item between calls, so stop runs in finally and a
        // failed assertion leaves no playback behind.
        try {
            PlayerController.playItem(ctx, PlaylistManager.PlaylistItem("o1", "曲", "me", enc, true))
            assertEquals("曲", PlayerController.currentTitle())
            // 1350 is the three gaps 600 + 300 + 150 of c5,d5-e5~c4&g5, plus 300 for the closing
            // chord, as the parser gives a last note one - gap.
            assertEquals(1350L, PlayerController.currentTotal())
        } finally { PlayerController.stop() }
    }

    @Test
    fun sttObjectAndArrayKeepTimesAndDecimalKeys() {
        // 本软件导出的 STT 读回原谱（键号是十进制，1Key11 为 g5）
        assertEquals(smtj, ScoreImporter.importText(ScoreInterop.smtjToStt(smtj, "me")!!))
        val obj = """{"bpm":120,"songNotes":[{"time":0,"key":"1Key0"},{"time":0,"key":"1Key14"},
            {"time":1000,"key":"1Key7"},{"time":1200,"key":"1Key99"},{"time":1500,"key":"2Key3"},{"time":3600,"key":"1Key1"}]}"""
        // 1Key99 does not appear, so c5 at 1000 lasts until f4 at 1500, a ~ of 500. The 2100
        // before d4 is written ,* as 2000 plus the 100 of *, and 2Key3 lands where 1Key3 would.
        assertEquals("c4&c6-c5~f4,*d4【间隔】1000,500,2000【勿删】", ScoreImporter.importText(obj))
        assertEquals("", ScoreImporter.importText("""[{"bpm":0,"songNotes":[{"time":0,"key":"1Key0"}]}]"""))
    }

    @Test
    fun pitchesArrayAndNotesLists() {
        val stj = """[{"pitches":0,"time":0},{"pitches":9,"time":0},{"pitches":2,"time":250},{"pitches":20,"time":800},{"pitches":21,"time":100}]"""
        // The 250 before e4 is written ~-- as 200 + 25 + 25 under the marker 25,200,800.
        assertEquals("c4&e5~--e4,b6【间隔】25,200,800【勿删】", ScoreImporter.importText(stj))
        // MIDI 音高：白键按音名，升号落到下方白键；按时间排序
        val notes = """{"notes":[{"pitch":72,"time":1.5},{"pitch":60,"time":0.0},{"pitch":62,"time":0.1},{"midi":65,"start":0.5},{"pitch":30}]}"""
        assertEquals("c4~c4~d4-f4,c5", ScoreImporter.importText(notes))
        assertEquals("g4-c4", ScoreImporter.importText("""[{"pitch":67,"time":0},{"midi":61,"time":0.3}]"""))
        // Pitches above the keyboard clamp to its top key b6.
        assertEquals("b6", ScoreImporter.importText("""[{"midi":120}]"""))
    }

    @Test
    fun plainTextAndTextFieldsAndMaybeConvert() {
        assertEquals("c4-d4", ScoreImporter.importText("  c4-d4 \n"))
        assertEquals("c4-d4", ScoreImporter.importText("""{"score":"c4-d4","bpm":1}"""))
        // Text that looks like JSON but does not parse is kept as it is, while valid JSON with no
        // usable notes gives empty text.
        assertEquals("{bad", ScoreImporter.importText("{bad"))
        assertEquals("", ScoreImporter.importText("[1,2]"))
        // maybeConvert gives null when no conversion is needed and the converted notation
        // otherwise, even after leading spaces.
        assertNull(ScoreInfo.maybeConvert(" c4-d4"))
        assertEquals("c4-d4", ScoreInfo.maybeConvert(""" {"ms":"c4-d4"}"""))
        assertFalse(ScoreInfo.isEncrypted("c4-d4"))
    }
}

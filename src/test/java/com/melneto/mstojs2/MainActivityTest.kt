/*
 * Launches the app against a cloud stub and checks that the main activity opens with the score
 * editor's hint, with the play and score-interop entries among the visible texts, and with the
 * enter, tips and help buttons actually shown.
 */
package com.melneto.mstojs2

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherStartsMainWithEditorAndEntries() {
        CloudStub().use { stub ->
            val activity = Start.launch(stub)
            assertTrue(activity is MainActivity)
            val editor = activity.findViewById<EditText>(R.id.yuepu)
            assertEquals("在此输入乐谱", editor.hint.toString())
            val shown = Start.texts(activity.window.decorView)
            for (entry in listOf("播放/停止", "乐谱互通")) assertTrue("$entry in $shown", entry in shown)
            for (id in listOf(R.id.btnEnter, R.id.btnTips, R.id.help))
                assertTrue(activity.findViewById<android.view.View>(id).isShown)
        }
    }
}

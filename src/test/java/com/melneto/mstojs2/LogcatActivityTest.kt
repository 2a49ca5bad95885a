/*
 * Checks the log viewer activity against a stub logcat on PATH that reads the buffer file named by
 * LOGCAT_BUFFER. The test writes that file, opens the activity and waits on its background reads.
 * It covers paging with a load-more marker, sharing every loaded line, filtering by level and
 * clearing the buffer. It also covers the single error line shown when the stub cannot be
 * executed.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.view.View
import android.widget.*
import com.melneto.mstojs2.Start.Companion.waitFor
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** 运行日志页经 PATH 上的 stubs/logcat 读 LOGCAT_BUFFER 所指的缓冲区（pom.xml 设好两者） */
@RunWith(RobolectricTestRunner::class)
class LogcatActivityTest {
    private val buffer = File(System.getenv("LOGCAT_BUFFER")!!)

    /**
     * Drops the empty string that lines() yields after the final newline, so sizes count only real
     * lines.
     */
    private fun lines(a: LogcatActivity) = a.findViewById<TextView>(R.id.tvLog).text.lines().dropLast(1)

    /**
     * Entry i is E when i is a multiple of 11 (11, 22, ..., 110), giving 10 E entries, and its
     * fraction of a second is 100 + i, so entry 1 shows .101; 110 entries times 3 lines gives 330.
     */
    @Test
    fun pagesShareLevelsAndClear() {
        // 100 条 I + 10 条 E；-v long 每条 3 行（头、消息、空行）
        buffer.writeText((1..110).joinToString("") { i ->
            "01-02 03:04:05.${100 + i}  100  200 ${if (i % 11 == 0) "E" else "I"} Tag$i: msg $i\n"
        })
        val a = Robolectric.buildActivity(LogcatActivity::class.java).setup().get()
        val loadMore = a.findViewById<View>(R.id.loadMore)
        waitFor { lines(a).isNotEmpty() }
        // Only 250 of the 330 loaded lines are shown at first, so load-more must still be visible.
        assertEquals(250, lines(a).size)
        assertEquals("[ 01-02 03:04:05.101   100:  200 I/Tag1 ]", lines(a)[0])
        assertEquals(View.VISIBLE, loadMore.visibility)
        // 发送：全部已加载的 330 行，含尚未显示的
        a.findViewById<View>(R.id.btnSend).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(330, text.lines().size)
        // 滚到底；Robolectric 不绘制，由测试代为分发绘制时才发的滚动通知
        a.findViewById<ScrollView>(R.id.scroll).apply { scrollTo(0, 100_000); ReflectionHelpers.callInstanceMethod<Unit>(viewTreeObserver, "dispatchOnScrollChanged") }
        waitFor { lines(a).size == 330 }
        assertEquals(View.GONE, loadMore.visibility)

        val level = a.findViewById<AutoCompleteTextView>(R.id.spLevel)
        level.onItemClickListener.onItemClick(null, null, 1, 1)   // 错误(E)
        // 10 error entries times 3 lines each gives 30.
        waitFor { lines(a).size == 30 }
        assertTrue(lines(a).filter { it.startsWith("[") }.all { " E/" in it })

        a.findViewById<View>(R.id.btnClear).performClick()
        assertEquals("已清空", ShadowToast.getTextOfLatestToast())
        assertEquals(0L, buffer.length())
        waitFor { loadMore.visibility == View.GONE }
        assertEquals("", a.findViewById<TextView>(R.id.tvLog).text.toString())
    }

    @Test
    fun errorLineWhenLogcatCannotRun() {
        val stub = File("stubs/logcat")
        // Clearing the execute bit for all users makes starting the stub fail; the finally block
        // restores it so later tests can still run logcat.
        stub.setExecutable(false, false)
        try {
            val a = Robolectric.buildActivity(LogcatActivity::class.java).setup().get()
            waitFor { lines(a).isNotEmpty() }
            assertTrue(lines(a).single(), lines(a).single().startsWith("读取日志失败："))
        } finally {
            stub.setExecutable(true, false)
        }
    }
}

/*
 * Walks the first-launch guide overlay on the main screen forward, back, to the end and through
 * Skip. Each test finds the overlay among the views the window manager holds, presses its buttons
 * and checks the step title, button visibility and the stored seen flag. That flag in the "app"
 * preferences is what hides the guide on a later launch, so it must stay false until the last step
 * or Skip.
 */
package com.melneto.mstojs2

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.WindowManagerImpl
import android.widget.Button
import android.widget.TextView
import com.melneto.mstojs2.ui.CoachMarkOverlay
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.CloudStub

/** 首页第一次启动时的引导：上一步、下一步、跳过；看过后不再出现 */
@RunWith(RobolectricTestRunner::class)
class CoachMarkTourTest {
    /**
     * Idles the main looper first so an overlay posted during launch is attached before the window
     * manager's views are read; returns null when no overlay, or more than one, is attached.
     */
    private fun overlay(a: Activity): CoachMarkOverlay? {
        shadowOf(Looper.getMainLooper()).idle()
        return Shadow.extract<ShadowWindowManagerImpl>(a.windowManager as WindowManagerImpl).views
            .filterIsInstance<CoachMarkOverlay>().singleOrNull()
    }

    private fun seen(a: Activity) = a.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("coach_main_seen", false)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun tourPrevNextFinishThenNotAgain() = CloudStub().use { stub ->
        val a = Start.launch(stub)
        val ov = overlay(a)!!
        assertEquals("乐谱编辑", ov.text(R.id.tvTitle))
        assertEquals(View.GONE, ov.findViewById<View>(R.id.btnPrev).visibility)
        ov.click(R.id.btnNext)
        assertEquals("试听" to View.VISIBLE, ov.text(R.id.tvTitle) to ov.findViewById<View>(R.id.btnPrev).visibility)
        ov.click(R.id.btnPrev)
        assertEquals("乐谱编辑", ov.text(R.id.tvTitle))
        // From the first step, three Next presses reach the fourth and last step, whose Next
        // button reads as finish and where Skip is hidden.
        repeat(3) { ov.click(R.id.btnNext) }
        assertEquals("我的" to "完成", ov.text(R.id.tvTitle) to ov.text(R.id.btnNext))
        assertEquals(View.GONE, ov.findViewById<View>(R.id.btnSkip).visibility)
        assertTrue(!seen(a))
        ov.click(R.id.btnNext)
        // Finishing detaches the overlay, and only then is the flag expected to be true.
        assertNull(overlay(a))
        assertTrue(seen(a))
        assertNull(overlay(Start.launch(stub)))
    }

    @Test
    fun skipEndsTourAndCountsAsSeen() = CloudStub().use { stub ->
        val a = Start.launch(stub)
        overlay(a)!!.click(R.id.btnSkip)
        assertNull(overlay(a))
        assertTrue(seen(a))
    }
}

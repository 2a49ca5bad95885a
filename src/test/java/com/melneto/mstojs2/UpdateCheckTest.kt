/*
 * Tests the startup update check and notice display, which read sky_update and sky_notice rows
 * from a CloudStub. Each test seeds rows, launches through Start.launch and inspects what appears:
 * a non-cancellable dialog for a forced update, a dialog for an optional update whose content is a
 * bracketed list, an in-page banner for a single-item optional update, or a notice dialog. Choices
 * to ignore a version or mark a notice read are kept in the "app" preferences and suppress later
 * automatic checks. A record whose Version is 1.0 produces nothing, even when forced.
 */
package com.melneto.mstojs2

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.Start.Companion.waitFor
import com.melneto.mstojs2.net.AppUpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import stubs.CloudStub
import java.time.Duration

/** 启动时的更新检查与公告：按云端的更新记录（sky_update）与公告（sky_notice）走四个分支 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {

    private val url = "https://example.com/app.apk"
    /**
     * Resolved on each access, so it reads the "app" preferences as they are after the checker has
     * written to them.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Builds an update record with the field names the checker reads; every record shares the same
     * Url, so clicks can be compared against it.
     */
    private fun update(version: String, content: String, force: Boolean = false, notiUrl: String? = null) =
        mapOf("Version" to version, "Content" to content, "Url" to url, "Force" to force, "NotiUrl" to notiUrl)

    /** 等到 [cond] 成立（主线程消息照常处理） */
    /** 非手动检查到公告请求为止（更新分支已决定） */
    private fun waitChecked(stub: CloudStub, n: Int = 1) =
        waitFor { stub.requests.count { "sky_notice" in it.url.toString() } >= n }.also { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * Only a dialog that is still showing counts, so a dismissed latest dialog reads as none.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun texts(d: Dialog) = Start.texts(d.window!!.decorView)
    /**
     * Collects the views containing the text, then picks the one whose text is an exact match,
     * since findViewsWithText also matches substrings.
     */
    private fun click(d: Dialog, text: String) = ArrayList<View>()
        .also { d.window!!.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .first { (it as TextView).text == text }.performClick()
    private fun opened(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test
    fun forcedNewerVersionCannotBeDismissedAndLeavesTheApp() {
        CloudStub().use { stub ->
            stub.seed("sky_update", update("2.0", "修复闪退", force = true))
            val a = Start.launch(stub)
            waitFor { dialog() != null }
            val d = dialog()!!
            // A forced update cannot be cancelled, and both buttons kill the process; the update
            // button first opens the download address.
            assertFalse(shadowOf(d).isCancelable)
            assertTrue(texts(d).containsAll(listOf("v2.0 全新上线", "重要更新 · 请更新后继续使用", "修复闪退", "立即更新", "退出应用")))
            click(d, "立即更新")
            assertEquals(url, opened(a)!!.dataString)
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
            // Clearing the record of killed processes lets the next assertion show that the exit
            // button kills the process on its own.
            ShadowProcess.clearKilledProcesses()
            click(d, "退出应用")
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        }
    }

    @Test
    fun optionalVersionWithListCanBeIgnoredAndIsOnlyOfferedByAManualCheck() {
        CloudStub().use { stub ->
            stub.seed("sky_update", update("2.0", "【新功能】夜间模式；【修复】闪退"))
            // Content with bracketed sections is shown as headings and items in a cancellable
            // dialog rather than as the banner.
            Start.launch(stub)
            waitFor { dialog() != null }
            val d = dialog()!!
            assertTrue(shadowOf(d).isCancelable)
            assertTrue(texts(d).containsAll(listOf("新版本已就绪", "新功能", "夜间模式", "修复", "闪退", "以后再说")))
            click(d, "忽略此版本")
            // Ignoring stores the version, so the next automatic check from a new MainActivity
            // shows nothing.
            assertEquals("2.0", prefs.getString("ignored_update_version", null))

            val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // An automatic check counts as finished once the stub has received a notice request,
            // because the notice is fetched after the update decision; waitChecked then waits 200
            // ms more and idles so any resulting dialog would be posted before assertNull.
            waitChecked(stub)
            assertNull(dialog())
            // manual = true still offers the ignored version, and its dialog can undo the choice,
            // which removes the key.
            AppUpdateChecker.check(again, manual = true)
            waitFor { dialog() != null }
            click(dialog()!!, "取消忽略此版本")
            assertNull(prefs.getString("ignored_update_version", null))
        }
    }

    @Test
    fun optionalVersionWithOneItemShowsTheBannerForFifteenSeconds() {
        CloudStub().use { stub ->
            stub.seed("sky_update", update("2.0", "修复闪退", notiUrl = "https://example.com/log"))
            // Single-item content without brackets goes to an in-page banner tagged update_banner
            // instead of a dialog.
            val a = Start.launch(stub)
            val content = a.findViewById<ViewGroup>(android.R.id.content)
            waitFor { content.findViewWithTag<View>("update_banner") != null }
            val banner = content.findViewWithTag<View>("update_banner")
            assertNull(dialog())
            assertTrue(Start.texts(banner).containsAll(listOf("新版本 v2.0 可用", "修复闪退", "查看详情", "更新")))
            assertTrue(banner.findViewById<View>(R.id.banner_close).isShown)
            // After 14 s the banner is still attached and after 16 s it is gone, so it dismisses
            // itself between those two points.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
            assertNotNull(banner.parent)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertNull(banner.parent)
            // The buttons still work after the banner is removed; update opens the address without
            // killing the process, unlike the forced dialog.
            banner.findViewById<View>(R.id.banner_update).performClick()
            assertEquals(url, opened(a)!!.dataString)
            assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()))
            banner.findViewById<View>(R.id.banner_browse).performClick()
            assertEquals("https://example.com/log", opened(a)!!.dataString)
        }
    }

    @Test
    fun unreadNoticeListsOlderOnesAndOnceReadIsNotShownAgain() {
        CloudStub().use { stub ->
            stub.seed("sky_notice", mapOf("NotiTitle" to "旧公告", "NotiContent" to "上周的事"))
            stub.seed("sky_notice", mapOf("NotiTitle" to "维护", "NotiContent" to "今晚停机"))
            // The notice seeded second is shown as the current one, and the earlier notice is
            // listed under the history heading.
            Start.launch(stub)
            waitFor { dialog() != null }
            val d = dialog() as AlertDialog
            assertTrue(texts(d).containsAll(listOf("维护", "今晚停机", "历史公告", "· 旧公告", "上周的事", "我知道了")))
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The read key is the title and content joined by a vertical bar; with it stored, the
            // second launch's check (two notice requests in total) shows no dialog.
            assertEquals("维护|今晚停机", prefs.getString("noti_read_key", null))
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitChecked(stub, 2)
            assertNull(dialog())
        }
    }

    @Test
    fun sameVersionShowsNothing() {
        CloudStub().use { stub ->
            stub.seed("sky_update", update("1.0", "【新功能】夜间模式；【修复】闪退", force = true))
            // A record with Version 1.0 produces neither a dialog nor a banner, despite force
            // being true.
            val a = Start.launch(stub)
            waitChecked(stub)
            assertNull(dialog())
            assertNull(a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<View>("update_banner"))
        }
    }
}

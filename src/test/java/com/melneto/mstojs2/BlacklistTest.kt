/*
 * Tests the device-ban check in two ways. One goes through app start via Start.launch, reading the
 * blocking dialog and pressing its button. The other calls Blacklist.check directly, which returns
 * that dialog's message or null. Ban rows are seeded under this device's id, with updatedAt in one
 * of three formats and totalTime in days.
 */
package com.melneto.mstojs2

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.net.Blacklist
import com.melneto.mstojs2.net.EndpointManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CloudStub

/** 启动时的设备封禁检查（sky_blacklist）：封禁中显示原因与解封日期并退出，过期或无记录放行。 */
@RunWith(RobolectricTestRunner::class)
class BlacklistTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val zone = TimeZone.getDefault()
    private fun fmt(p: String, tz: String? = null) = SimpleDateFormat(p, Locale.US).apply { tz?.let { timeZone = TimeZone.getTimeZone(it) } }
    private val shown get() = fmt("yyyy-MM-dd HH:mm:ss")

    // 本机时区不是 UTC 时，才看得出各格式是否按各自的时区解析
    @Before fun zone() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    @After fun restoreZone() = TimeZone.setDefault(zone)

    private fun CloudStub.ban(updatedAt: String, totalTime: Any?) =
        seed("sky_blacklist", mapOf("deviceId" to Blacklist.deviceId(ctx), "updatedAt" to updatedAt, "totalTime" to totalTime, "reason" to "刷屏"))

    @Test
    fun bannedDeviceSeesReasonAndUnbanDateThenTheAppCloses() {
        CloudStub().use { stub ->
            val now = System.currentTimeMillis() / 1000 * 1000
            // now is cut to whole seconds so a format without milliseconds reproduces it exactly.
            // A 2-day ban then ends at now + 2 × 86 400 000 ms, shown in the default zone set by
            // @Before.
            stub.ban(fmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC").format(now), 2)
            val activity = Start.launch(stub)
            Start.waitFor("blocked dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val msg = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
            assertEquals("设备已被封禁，原因：刷屏\n解封日期：${shown.format(now + 2 * 86_400_000L)}", msg)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Pressing the positive button and running the main looper finishes the activity.
            assertTrue(activity.isFinishing)
        }
    }

    // 一台 stub 一行记录，经 app 自己的 check 查询
    private fun check(updatedAt: String?, totalTime: Any? = 1) = CloudStub().use { stub ->
        EndpointManager.applyRemote(ctx, listOf(stub.start()), null)
        updatedAt?.let { stub.ban(it, totalTime) }
        runBlocking { Blacklist.check(ctx) }
    }

    @Test
    fun everyTimeFormatIsReadInItsZoneAndEndedBansOrNoRowLetIn() {
        // start is one hour ago. A one-day ban from start is still on, while one that began a day
        // earlier ended an hour ago.
        val start = System.currentTimeMillis() / 1000 * 1000 - 3_600_000L
        val end = "解封日期：" + shown.format(start + 86_400_000L)
        for (f in listOf(fmt("yyyy-MM-dd HH:mm:ss"), fmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC"), fmt("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"))) {
            // The pattern is the failure message, so a failure names the format that was misread.
            assertTrue(f.toPattern(), check(f.format(start))!!.endsWith(end))
            assertNull(f.toPattern(), check(f.format(start - 86_400_000L)))
        }
        // totalTime may be a fractional string: "0.5" days ends 43 200 000 ms (12 h) after start.
        // A null totalTime, or no row at all, lets the device in.
        assertTrue(check(shown.format(start), "0.5")!!.endsWith(shown.format(start + 43_200_000L)))
        assertNull(check(shown.format(start), null))
        assertNull(check(null))
    }
}

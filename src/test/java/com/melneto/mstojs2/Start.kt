/*
 * Entry-point test plus helpers reused by the other tests. main starts CloudStub and WeatherStub,
 * seeds one city's weather, launches the app through its launcher intent, waits for the top view,
 * and prints the visible text of every attached window. launch, waitFor and texts live in the
 * companion object so other test classes can call them without an instance.
 */
package com.melneto.mstojs2

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.net.EndpointManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CloudStub
import stubs.WeatherStub

/**
 * 启动入口（README）：Robolectric 里按桌面图标的 launcher intent 启动本 app，云端与天气指向 stubs/ 的本机替身，
 * 打印首屏上显示的文字。`mvn test -Dtest=Start` 运行。
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun main() = CloudStub().use { stub ->
        WeatherStub().start().use { weather ->
            weather.province = "浙江"; weather.city = "杭州"
            weather.cities["杭州"] = WeatherStub.Weather("25", "多云", "多云 18~25°C", "东南风2级", "适宜出行")
            val activity = launch(stub)
            val top = activity.findViewById<View>(R.id.top)
            // At most 200 rounds of 25 ms, about 5 s, waiting for the top view; the loop just
            // stops checking once it is visible and never fails on its own.
            repeat(200) { if (top.visibility != View.VISIBLE) { Thread.sleep(25); shadowOf(activity.mainLooper).idle() } }
            // 每个窗口（首屏、首次引导的浮层、对话框）各自打印
            val wmg = WindowManagerGlobal.getInstance()
            for ((i, name) in wmg.viewRootNames.withIndex()) {
                // The header uses the part after the first slash if there is one, otherwise the
                // whole name, and then keeps only its last dotted segment.
                println("==== 窗口 ${i + 1}（${name.split('/').getOrElse(1) { name }.substringAfterLast('.')}） ====")
                texts(wmg.getRootView(name)).forEach { println(it) }
            }
        }
    }

    companion object {
        /** 把 app 指向 stub，再按 launcher intent 启动首屏 */
        fun launch(stub: CloudStub): Activity {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            EndpointManager.applyRemote(app, listOf(stub.start()), null)
            // The launcher activity is resolved from the manifest rather than hard-coded, so the
            // test starts whichever class the launcher would.
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(cls, intent).setup().get()
        }

        /** 让主线程跑完已到期的消息，再轮询 [cond]，直到成立；10 秒内不成立即失败 */
        fun waitFor(what: String = "condition", cond: () -> Boolean) {
            // Ten-second deadline; on timeout it throws an AssertionError that names what.
            val end = System.currentTimeMillis() + 10_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (cond()) return
                if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
                Thread.sleep(20)
            }
        }

        /** 可见视图上的文字（含提示文字），按树序 */
        fun texts(v: View): List<String> = when {
            // Invisible subtrees are skipped entirely, including every child of a hidden group,
            // whether it is INVISIBLE or GONE.
            v.visibility != View.VISIBLE -> emptyList()
            // Empty text falls back to the hint and blank results are dropped, so each TextView
            // adds at most one string.
            v is TextView -> listOf(v.text.toString().ifEmpty { v.hint?.toString() ?: "" }).filter { it.isNotBlank() }
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}

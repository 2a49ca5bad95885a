package com.melneto.mstojs2

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerImpl
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.net.EndpointManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import com.google.android.material.R as MR

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private fun start(theme: Int? = null, vararg extras: Pair<String, Any>): WebViewActivity {
        val i = Intent(ApplicationProvider.getApplicationContext(), WebViewActivity::class.java)
        for ((k, v) in extras) if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v as String)
        val c = Robolectric.buildActivity(WebViewActivity::class.java, i)
        theme?.let { c.get().setTheme(it) }
        return c.setup().get()
    }

    private fun listIn(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }

    /** 点「更多」，再点弹出菜单的第 i 项 */
    private fun menu(a: WebViewActivity, i: Int) {
        a.findViewById<View>(R.id.btnMore).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val views = Shadow.extract<ShadowWindowManagerImpl>(a.windowManager as WindowManagerImpl).views
        listIn(views.last())!!.performItemClick(null, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun urlTitleButtonsAndMenu() {
        val a = start(null, "url" to "http://localhost/a", "title" to "乐谱站")
        val wv = a.findViewById<WebView>(R.id.webview)
        val sw = shadowOf(wv)
        assertEquals("http://localhost/a", sw.lastLoadedUrl)
        assertEquals("乐谱站", a.findViewById<Toolbar>(R.id.toolbar).title)
        sw.pushEntryToHistory("http://localhost/a"); sw.pushEntryToHistory("http://localhost/b")   // 点了页内链接
        sw.webViewClient.onPageFinished(wv, wv.url)
        assertTrue(a.findViewById<View>(R.id.btnBack).isEnabled)
        assertFalse(a.findViewById<View>(R.id.btnForward).isEnabled)
        assertNull(sw.lastEvaluatedJavascript)   // 浅色配色不跑深色脚本
        a.findViewById<View>(R.id.btnBack).performClick()
        a.findViewById<View>(R.id.btnForward).performClick()
        a.findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals(listOf(1, 1, 1), listOf(sw.goBackInvocations, sw.goForwardInvocations, sw.reloadInvocations))

        menu(a, 0)
        assertTrue(sw.wasClearCacheCalled() && sw.wasClearHistoryCalled())
        assertEquals("已清除网页数据", ShadowToast.getTextOfLatestToast())
        menu(a, 1)
        val cm = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(wv.url, cm.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("已复制链接", ShadowToast.getTextOfLatestToast())
        menu(a, 2)
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to wv.url, view.action to view.dataString)
    }

    @Test
    fun fileBeforeHtmlBeforeUrl() {
        val f = start(null, "file" to "help.html", "html" to "<p>x</p>", "url" to "http://localhost/u")
        assertEquals("file:///android_asset/help.html", shadowOf(f.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals("网页", f.findViewById<Toolbar>(R.id.toolbar).title)
        val h = shadowOf(start(null, "html" to "<p>x</p>", "url" to "http://localhost/u").findViewById<WebView>(R.id.webview))
        assertNull(h.lastLoadedUrl)
        assertEquals("<p>x</p>", h.lastLoadDataWithBaseURL.data)
        assertEquals(EndpointManager.siteBase() + "/", h.lastLoadDataWithBaseURL.baseUrl)
    }

    @Test
    fun darkPaletteRecoloursEveryPage() {
        val wv = start(MR.style.Theme_Material3_Dark_NoActionBar, "url" to "http://localhost/a").findViewById<WebView>(R.id.webview)
        val sw = shadowOf(wv)
        sw.webViewClient.onPageFinished(wv, wv.url)
        val bg = String.format("#%06X", 0xFFFFFF and sw.backgroundColor)
        assertTrue(sw.lastEvaluatedJavascript, "BG='$bg'" in sw.lastEvaluatedJavascript)
    }

    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun externalLinksLeaveOnlyWhenAsked() {
        val a = start(null, "url" to "http://localhost/a", "openExternalLinks" to true)
        val wv = a.findViewById<WebView>(R.id.webview)
        val client = shadowOf(wv).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(wv, req("https://localhost/x")))
        assertEquals("https://localhost/x", shadowOf(a).nextStartedActivity.dataString)
        assertFalse(client.shouldOverrideUrlLoading(wv, req("file:///android_asset/y.html")))
        val b = start(null, "url" to "http://localhost/a")
        val wb = b.findViewById<WebView>(R.id.webview)
        assertFalse(shadowOf(wb).webViewClient.shouldOverrideUrlLoading(wb, req("https://localhost/x")))
        assertNull(shadowOf(b).nextStartedActivity)
    }
}

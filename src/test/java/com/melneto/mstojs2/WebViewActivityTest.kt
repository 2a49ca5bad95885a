/*
 * Builds WebViewActivity from Intent extras under Robolectric and checks its WebView through the
 * shadow. It covers what gets loaded and with which title, the mixed-content setting, and back and
 * forward enablement after a page finishes. It also covers the three overflow menu actions and how
 * the WebViewClient treats links and the dark-theme script. The menu helper relies on the popup
 * being the last window added.
 */
package com.melneto.mstojs2

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.*
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.R as MR
import com.melneto.mstojs2.net.EndpointManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * Extras must be Boolean or String, since anything else fails the cast. The theme is set on
     * the created but not yet set-up activity, so its onCreate inflates with it.
     */
    private fun start(vararg extras: Pair<String, Any>, theme: Int? = null): WebViewActivity {
        val i = Intent(ApplicationProvider.getApplicationContext(), WebViewActivity::class.java)
        for ((k, v) in extras) if (v is Boolean) i.putExtra(k, v) else i.putExtra(k, v as String)
        val c = Robolectric.buildActivity(WebViewActivity::class.java, i)
        theme?.let { c.get().setTheme(it) }
        return c.setup().get()
    }

    private fun WebViewActivity.web() = findViewById<WebView>(R.id.webview)
    private fun WebViewActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Depth-first search for the first ListView in a view tree; gives null when there is none.
     */
    private fun listIn(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }

    /** 点「更多」，再点弹出菜单的第 i 项 */
    private fun menu(a: WebViewActivity, i: Int) {
        a.click(R.id.btnMore)
        shadowOf(Looper.getMainLooper()).idle()
        // Idling the main looper lets the popup window be added. The newest view in the shadow
        // window manager is taken as that popup, and the !! fails the test when it holds no list.
        val views = Shadow.extract<ShadowWindowManagerImpl>(a.windowManager as WindowManagerImpl).views
        listIn(views.last())!!.performItemClick(null, i, i.toLong())
    }

    @Test
    fun urlTitleButtonsAndMenu() {
        val a = start("url" to "http://localhost/a", "title" to "乐谱站")
        val sw = shadowOf(a.web())
        assertEquals("http://localhost/a" to "乐谱站", sw.lastLoadedUrl to a.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, a.web().settings.mixedContentMode)   // 安全页不加载 http 子资源
        sw.pushEntryToHistory("http://localhost/a"); sw.pushEntryToHistory("http://localhost/b")   // 点了页内链接
        // Button states are refreshed in onPageFinished, so it is invoked by hand. With the shadow
        // history on the second of two entries, back is enabled and forward is not.
        sw.webViewClient.onPageFinished(a.web(), a.web().url)
        assertEquals(true to false, a.findViewById<View>(R.id.btnBack).isEnabled to a.findViewById<View>(R.id.btnForward).isEnabled)
        assertNull(sw.lastEvaluatedJavascript)   // 浅色配色不跑深色脚本
        // performClick calls the listener even on a disabled view, so the forward button still
        // counts one goForward.
        for (b in listOf(R.id.btnBack, R.id.btnForward, R.id.btnRefresh)) a.click(b)
        assertEquals(listOf(1, 1, 1), listOf(sw.goBackInvocations, sw.goForwardInvocations, sw.reloadInvocations))

        menu(a, 0)
        assertTrue(sw.wasClearCacheCalled() && sw.wasClearHistoryCalled())
        assertEquals("已清除网页数据", ShadowToast.getTextOfLatestToast())
        menu(a, 1)
        val cm = a.getSystemService(ClipboardManager::class.java)
        assertEquals(a.web().url to "已复制链接", cm.primaryClip!!.getItemAt(0).text.toString() to ShadowToast.getTextOfLatestToast())
        // Item 0 clears cache and history, item 1 copies the URL, and item 2 starts an intent
        // carrying an ACTION_VIEW of the URL as EXTRA_INTENT.
        menu(a, 2)
        val view = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to a.web().url, view.action to view.dataString)
    }

    /**
     * A main-frame GET with a gesture, as a tapped link would give to shouldOverrideUrlLoading.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u); override fun isForMainFrame() = true; override fun isRedirect() = false
        override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>()
    }

    private fun WebViewActivity.overrides(u: String) = shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), req(u))

    @Test
    fun fileBeforeHtmlBeforeUrlAndLinksStayIn() {
        val f = start("file" to "help.html", "html" to "<p>x</p>", "url" to "http://localhost/u")
        // With file, html and url all given, the asset file wins, and with no title extra the
        // toolbar shows 网页.
        assertEquals("file:///android_asset/help.html" to "网页", shadowOf(f.web()).lastLoadedUrl to f.findViewById<Toolbar>(R.id.toolbar).title)
        val h = start("html" to "<p>x</p>", "url" to "http://localhost/u")
        assertNull(shadowOf(h.web()).lastLoadedUrl)
        // Without a file, the html is loaded as data with siteBase() plus a slash as base URL, and
        // loadUrl is never called.
        assertEquals("<p>x</p>" to EndpointManager.siteBase() + "/", shadowOf(h.web()).lastLoadDataWithBaseURL.let { it.data to it.baseUrl })
        assertFalse(h.overrides("https://localhost/x"))   // 未要 openExternalLinks：链接留在页内
        assertNull(shadowOf(h).nextStartedActivity)
    }

    @Test
    fun darkScriptAndExternalLinks() {
        val a = start("url" to "http://localhost/a", "openExternalLinks" to true, theme = MR.style.Theme_Material3_Dark_NoActionBar)
        shadowOf(a.web()).webViewClient.onPageFinished(a.web(), "http://localhost/a")
        // Masks off alpha and prints six hex digits, e.g. 0xFF121212 gives #121212; the dark
        // script must carry that colour as BG='…'.
        val bg = String.format("#%06X", 0xFFFFFF and shadowOf(a.web()).backgroundColor)
        assertTrue("BG='$bg'" in shadowOf(a.web()).lastEvaluatedJavascript)
        assertTrue(a.overrides("https://localhost/x"))
        assertEquals("https://localhost/x", shadowOf(a).nextStartedActivity.dataString)
        // With openExternalLinks, an https link is taken out of the WebView into a started
        // activity, while an android_asset file URL still loads inside.
        assertFalse(a.overrides("file:///android_asset/y.html"))
    }
}

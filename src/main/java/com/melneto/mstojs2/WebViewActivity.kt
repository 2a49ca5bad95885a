/*
 * Hosts a WebView that shows a bundled asset, an HTML string or a URL, chosen from the launching
 * intent, under a themed toolbar with back, forward, refresh and menu buttons. When the app
 * palette is dark, the WebView background is tinted. After every page finishes loading, a script
 * recolors the page's elements with the theme colors. The page-finished callback also updates
 * whether the back and forward buttons are enabled. The system back action steps through the
 * WebView history before it closes the activity.
 */
package com.melneto.mstojs2

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.webkit.WebSettingsCompat

import com.melneto.mstojs2.net.EndpointManager
import com.melneto.mstojs2.ui.ThemeManager
import com.melneto.mstojs2.ui.UiUtils

class WebViewActivity : BaseActivity() {

    /**
     * Set by applyDarkToWebView during onCreate and read in onPageFinished to decide whether to
     * inject the recoloring script; it stays false until then.
     */
    private var webDark: Boolean = false

    private fun applyDarkToWebView(wv: WebView) {
        webDark = ThemeManager.isDarkPalette(this)
        wv.setBackgroundColor(ThemeManager.backgroundColor(this))
        // Skipped where the WebView lacks the feature; the page still gets the dark script.
        runCatching { WebSettingsCompat.setAlgorithmicDarkeningAllowed(wv.settings, true) }
    }

    /**
     * Builds a self-invoking script that checks every element's computed style. lum gives
     * perceived brightness from 0 to 1, or -1 when fewer than three numbers are found. A
     * background with alpha above 0.1 becomes the card color when its brightness is above 0.55,
     * and transparent otherwise. Text darker than 0.5 becomes the foreground color. For example,
     * rgb(255,255,255) gives 1.0, so a white panel turns into the card color. Links then take the
     * accent color, and the root and body take the theme background.
     */
    private fun darkCssJs(): String {
        val bg = hex(ThemeManager.backgroundColor(this))
        val card = hex(UiUtils.cardColor(this))
        val fg = hex(UiUtils.textColor(this))
        val accent = hex(ThemeManager.accentColor(this))
        return """
            (function(){
              var BG='$bg', CARD='$card', FG='$fg', ACCENT='$accent';
              function lum(rgb){
                var m = rgb && rgb.match(/[\d.]+/g);
                if(!m || m.length < 3) return -1;
                return (0.299*m[0] + 0.587*m[1] + 0.114*m[2]) / 255;
              }
              function alpha(rgb){
                var m = rgb && rgb.match(/[\d.]+/g);
                return (m && m.length >= 4) ? parseFloat(m[3]) : 1;
              }
              var els = document.querySelectorAll('*');
              for (var i = 0; i < els.length; i++) {
                var cs = getComputedStyle(els[i]);
                var lb = lum(cs.backgroundColor);
                if (lb >= 0 && alpha(cs.backgroundColor) > 0.1) {
                  els[i].style.setProperty('background-color', lb > 0.55 ? CARD : 'transparent', 'important');
                }
                var lf = lum(cs.color);
                if (lf >= 0 && lf < 0.5) {
                  els[i].style.setProperty('color', FG, 'important');
                }
              }
              var as = document.querySelectorAll('a');
              for (var j = 0; j < as.length; j++) as[j].style.setProperty('color', ACCENT, 'important');
              if (document.documentElement) document.documentElement.style.setProperty('background', BG, 'important');
              if (document.body) document.body.style.setProperty('background', BG, 'important');
            })();
        """.trimIndent()
    }

    /**
     * Masks off the alpha byte and pads to six hex digits, so 0xFF112233 becomes "#112233" and
     * 0x000000FF becomes "#0000FF".
     */
    private fun hex(@ColorInt c: Int): String = String.format("#%06X", 0xFFFFFF and c)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        val wv = findViewById<WebView>(R.id.webview)
        wv.settings.apply {
            defaultTextEncodingName = "utf-8"
            javaScriptEnabled = true
            domStorageEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_NO_CACHE
        }
        wv.webChromeClient = WebChromeClient()
        applyDarkToWebView(wv)

        val file = intent.getStringExtra("file")
        val url = intent.getStringExtra("url")
        val html = intent.getStringExtra("html")
        val openExternalLinks = intent.getBooleanExtra("openExternalLinks", false)
        // Only the first non-null extra is used, checked in the order file, html, url; if all
        // three are null, nothing is loaded.
        when {
            file != null -> wv.loadUrl("file:///android_asset/$file")
            // The site base plus a trailing slash serves as the base URL, so relative links and
            // resources in the markup resolve against that site.
            html != null -> wv.loadDataWithBaseURL("${EndpointManager.siteBase()}/", html, "text/html", "utf-8", null)
            url != null -> wv.loadUrl(url)
        }

        // Themed top bar.
        val primary = ThemeManager.primaryColor(this)
        val onPrimary = ThemeManager.onPrimaryColor(this)
        findViewById<Toolbar>(R.id.toolbar).apply {
            setBackgroundColor(primary)
            setTitleTextColor(onPrimary)
            title = intent.getStringExtra("title") ?: "网页"
            // mutate gives this toolbar its own drawable state, so the tint does not change other
            // users of the same drawable resource.
            navigationIcon = ContextCompat.getDrawable(this@WebViewActivity, R.drawable.ic_arrow_left)?.mutate()
                ?.also { it.setTint(onPrimary) }
            setNavigationOnClickListener { finish() }
        }

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        val btnRefresh = findViewById<ImageButton>(R.id.btnRefresh)
        val btnForward = findViewById<ImageButton>(R.id.btnForward)
        val btnMore = findViewById<ImageButton>(R.id.btnMore)

        // Each button checks the history first, so a tap does nothing when there is no page to
        // move to.
        btnBack.setOnClickListener { if (wv.canGoBack()) wv.goBack() }
        btnForward.setOnClickListener { if (wv.canGoForward()) wv.goForward() }
        btnRefresh.setOnClickListener { wv.reload() }
        btnMore.setOnClickListener { anchor ->
            val pm = PopupMenu(ContextThemeWrapper(this, UiUtils.popupThemeRes(this)), anchor)
            pm.menu.add(0, 1, 0, "清除数据")
            pm.menu.add(0, 2, 0, "复制链接")
            pm.menu.add(0, 3, 0, "打开方式")
            pm.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    1 -> {
                        // Clears the cache including disk files, the back/forward history and
                        // every cookie; the null callback means completion is not awaited before
                        // the toast.
                        wv.clearCache(true)
                        wv.clearHistory()
                        CookieManager.getInstance().removeAllCookies(null)
                        Toast.makeText(this, "已清除网页数据", Toast.LENGTH_SHORT).show()
                    }
                    2 -> {
                        // Falls back from the page's current URL to the intent's url extra, then
                        // to an empty string, which is still copied.
                        val current = wv.url ?: intent.getStringExtra("url") ?: ""
                        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("url", current))
                        Toast.makeText(this, "已复制链接", Toast.LENGTH_SHORT).show()
                    }
                    3 -> {
                        val current = wv.url ?: intent.getStringExtra("url") ?: ""
                        // Unlike copying, an empty address skips the chooser entirely.
                        if (current.isNotEmpty()) {
                            val viewIntent = Intent(Intent.ACTION_VIEW, current.toUri())
                            startActivity(Intent.createChooser(viewIntent, "用其他应用打开"))
                        }
                    }
                }
                // Returning true marks every click as handled, including ids not listed above.
                true
            }
            pm.show()
        }

        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Refreshed here because history changes only take effect once a navigation
                // completes.
                btnBack.isEnabled = wv.canGoBack()
                btnForward.isEnabled = wv.canGoForward()
                // The script runs only against the elements present when the page finishes, so
                // content added later keeps its original colors.
                if (webDark && view != null) view.evaluateJavascript(darkCssJs(), null)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val u = request?.url?.toString()
                // With openExternalLinks set, every http or https navigation is handed to an
                // external app; any other scheme, or the flag unset, returns false so the WebView
                // loads it itself.
                if (openExternalLinks && u != null && (u.startsWith("http://") || u.startsWith("https://"))) {
                    startActivity(Intent(Intent.ACTION_VIEW, u.toUri()))
                    return true
                }
                return false
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Looked up again because onCreate keeps the WebView only in a local variable.
        val wv = findViewById<WebView>(R.id.webview)
        if (wv.canGoBack()) wv.goBack() else super.onBackPressed()
    }
}

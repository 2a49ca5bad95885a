/*
 * Loads user avatars into ImageViews and shows a small profile dialog. loadAvatar serves cache
 * hits directly and hands misses to a two-thread pool that downloads and decodes. It then posts
 * the result back to the view. The view's tag, written first, decides whether a late result still
 * applies. show builds the dialog in code, reuses loadAvatar for the round portrait and takes its
 * colours from ThemeManager.
 */
package com.melneto.mstojs2.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Outline
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.melneto.mstojs2.ChatActivity
import com.melneto.mstojs2.R
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** 用户头像加载与用户资料弹窗。 */
object UserPopup {

    /**
     * Holds up to 64 bitmaps, counted per entry. It is read in loadAvatar and written only inside
     * the block posted to the view.
     */
    private val cache = LruCache<String, Bitmap>(64)
    /**
     * At most two downloads run at once, and the daemon threads never hold up JVM exit.
     */
    private val pool = Executors.newFixedThreadPool(2) { r -> Thread(r, "avatar").apply { isDaemon = true } }

    /**
     * 在后台线程下载 [url] 的图片并显示到 [iv]；地址为空或加载失败时显示 ic_person。
     * 视图的 tag 记下最后请求的地址，列表复用行时旧请求的结果不会覆盖新头像。
     */
    fun loadAvatar(iv: ImageView, url: String?) {
        iv.tag = url
        if (url.isNullOrBlank()) { iv.setImageResource(R.drawable.ic_person); return }
        cache.get(url)?.let { iv.setImageBitmap(it); return }
        // The placeholder covers any bitmap left in a recycled view while the download runs.
        iv.setImageResource(R.drawable.ic_person)
        pool.execute {
            // Three failures all end as null and leave the placeholder: network errors, HTTP error
            // statuses (inputStream throws on them) and undecodable bytes (decodeByteArray returns
            // null).
            val bmp = runCatching { download(url).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
            iv.post {
                if (bmp != null) cache.put(url, bmp)
                // Failures are not cached, so the next call fetches the address again. The tag
                // check drops results for a view that has since been given another address.
                if (iv.tag == url && bmp != null) iv.setImageBitmap(bmp)
            }
        }
    }

    private fun download(url: String): ByteArray {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        try {
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 用户资料弹窗：头像、名字，「发消息」打开与该用户的 ChatActivity。
     * [user] 取 objectId、UserName（无则 username）、UserHeader。
     */
    fun show(activity: Activity, user: Map<String, Any?>) {
        // Takes the first of the keys whose value is a non-blank String, so UserName " " with
        // username "x" yields "x".
        fun str(vararg keys: String) = keys.firstNotNullOfOrNull { (user[it] as? String)?.takeIf(String::isNotBlank) }
        val id = str("objectId") ?: ""
        val name = str("UserName", "username") ?: "用户"
        val header = str("UserHeader") ?: ""
        val d = activity.resources.displayMetrics.density
        fun px(dp: Int) = (dp * d).toInt()

        val avatar = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // 圆形裁剪
            outlineProvider = object : ViewOutlineProvider() {
                // The oval fills the view's bounds, 72 by 72 dp here, so the clip is a circle.
                override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
            }
            clipToOutline = true
        }
        loadAvatar(avatar, header)
        val nameView = TextView(activity).apply {
            text = name
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(ThemeManager.onSurfaceColor(activity))
            setPadding(0, px(12), 0, px(16))
        }
        val btnMessage = MaterialButton(activity).apply {
            text = "发消息"
            backgroundTintList = ColorStateList.valueOf(ThemeManager.primaryColor(activity))
            setTextColor(ThemeManager.onPrimaryColor(activity))
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(24), px(24), px(24), px(16))
            addView(avatar, LinearLayout.LayoutParams(px(72), px(72)))
            addView(nameView)
            addView(btnMessage, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }

        val dialog = AlertDialog.Builder(activity).setView(root).create()
        btnMessage.setOnClickListener {
            dialog.dismiss()
            activity.startActivity(Intent(activity, ChatActivity::class.java)
                .putExtra("peerId", id)
                .putExtra("peerName", name)
                .putExtra("peerHeader", header))
        }
        dialog.show()
    }
}

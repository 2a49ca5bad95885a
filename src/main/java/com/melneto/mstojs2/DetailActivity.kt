/*
 * Shows one shared score: onCreate wires the two buttons, then fetches the sky_ms row with its
 * author expanded. It builds a PlaylistItem from that row and stores it in item, which both
 * buttons read. Until the load succeeds, item is null and taps on either button do nothing.
 */
package com.melneto.mstojs2

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.audio.PlaylistManager
import com.melneto.mstojs2.audio.PlaylistManager.PlaylistItem
import com.melneto.mstojs2.engine.ScoreInfo
import com.melneto.mstojs2.net.CloudBase
import kotlinx.coroutines.launch

/** 分享乐谱（sky_ms）作者指针里的昵称，没有则用登录名 */
internal fun authorOf(author: Any?): String =
    (author as? Map<*, *>)?.let { it["UserName"] as? String ?: it["username"] as? String }.orEmpty()

/** 分享乐谱详情（objectId extra）：名称、作者、内容；可播放、加入播放列表。 */
class DetailActivity : BaseActivity() {
    private var item: PlaylistItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        // A missing extra is passed on as an empty id rather than aborting the screen.
        val objectId = intent.getStringExtra("objectId") ?: ""
        findViewById<View>(R.id.btnPlay).setOnClickListener { item?.let { play(it) } }
        findViewById<View>(R.id.btnAddList).setOnClickListener {
            item?.let {
                PlaylistManager.init(this)
                PlaylistManager.add(it)
                toast("已加入播放列表")
            }
        }
        lifecycleScope.launch {
            // Any exception from the request is swallowed into null, so network errors and missing
            // rows reach the same toast.
            val row = runCatching { CloudBase.getObject("sky_ms", objectId, include = "author") }.getOrNull()
            findViewById<View>(R.id.loading).visibility = View.GONE
            if (row == null) { toast("乐谱不存在或网络异常"); return@launch }
            val content = row["content"] as? String ?: ""
            val it = PlaylistItem(objectId, row["name"] as? String ?: "未命名", authorOf(row["author"]),
                content, ScoreInfo.isEncrypted(content))
            item = it
            findViewById<TextView>(R.id.tvTitle).text = it.name
            findViewById<TextView>(R.id.tvUserName).text = it.author.ifBlank { "未知作者" }
            // 加密乐谱不显示内容，只能播放
            findViewById<TextView>(R.id.tvContent).text = if (it.encrypted) "（加密乐谱，仅可播放）" else content
        }
    }

    private fun play(it: PlaylistItem) {
        // Tapping the score that is already playing stops it. After it has ended naturally, the
        // same tap plays it again instead.
        if (PlayerController.isActive(it.objectId) && !PlayerController.endedNaturally) { PlayerController.stop(); return }
        // playItem 负责解密、转换与解析；解析不了时不会开始播放
        PlayerController.playItem(this, it)
        // Success is judged by asking PlayerController afterwards whether this objectId became
        // active, because no result from playItem is used here.
        toast(if (PlayerController.isActive(it.objectId)) "开始播放" else "乐谱无法解析")
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}

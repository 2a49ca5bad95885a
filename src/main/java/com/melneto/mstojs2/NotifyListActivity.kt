/*
 * Shows the notifications of one message type, picked by the EXTRA_TYPE intent extra. onCreate
 * sets up the collapsing app bar and the list, clears the local counter for that type and sends a
 * mark-read request. It then either loads the list or sends a logged-out user to AccountActivity.
 * loadList fetches on an IO coroutine and refills the shared items list on the main thread, and
 * NotifyAdapter reads that list. Tapping a row opens either a user popup built from a cloud lookup
 * or DetailActivity.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.R as MR
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.net.CloudBase
import com.melneto.mstojs2.net.MsgApi
import com.melneto.mstojs2.ui.ThemeManager
import com.melneto.mstojs2.ui.UiUtils
import com.melneto.mstojs2.ui.UserPopup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 通知列表 Activity
 * 支持 follow / official / like / comment 四种消息类型
 */
class NotifyListActivity : BaseActivity() {

    companion object {
        const val EXTRA_TYPE = "type" // follow / official / like / comment
    }

    private lateinit var recycler: RecyclerView
    private lateinit var emptyHint: TextView
    private lateinit var account: AccountStore
    private val items = mutableListOf<MsgApi.NotifyItem>()
    private lateinit var adapter: NotifyAdapter

    /**
     * Replaced in onCreate and then used for the title, the counter reset, the read mark and the
     * list query.
     */
    private var type = "official"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notify_list)
        account = AccountStore(this)
        // A missing extra gives "official". An unrecognised string is kept as is, so only
        // typeTitle falls back to the official title while the reset, read mark and query use the
        // raw value.
        type = intent.getStringExtra(EXTRA_TYPE) ?: "official"

        // CollapsingToolbar
        val bar = UiUtils.setupCollapsingAppBar(
            host = this,
            title = typeTitle(),
            bgColor = ThemeManager.primaryColor(this),
            textColor = ThemeManager.onPrimaryColor(this),
            onBack = { finish() }
        )
        // Deferred with post so the recentring runs after the toolbar is attached and laid out,
        // when its title can be measured.
        bar.toolbar.post {
            UiUtils.recenterCollapsedTitle(bar.toolbar, findViewById<CollapsingToolbarLayout>(R.id.collapsing))
        }

        recycler = findViewById(R.id.list)
        emptyHint = findViewById(R.id.emptyHint)
        recycler.layoutManager = LinearLayoutManager(this)
        adapter = NotifyAdapter()
        recycler.adapter = adapter

        // 重置计数
        getMsgStore().resetType(type)
        // 调用已读接口
        account.objectId?.let {
            // Fire-and-forget on IO, with no result checked. It runs before the login check below
            // whenever an objectId is stored.
            lifecycleScope.launch(Dispatchers.IO) { MsgApi.markRead(it, type) }
        }

        if (account.isLoggedIn) loadList()
        else {
            toast("未登录，请先登录！")
            startActivity(Intent(this, AccountActivity::class.java))
            finish()
        }
    }

    private fun typeTitle() = when (type) {
        "follow" -> getString(R.string.msg_notify_follow)
        "official" -> getString(R.string.msg_notify_official)
        "like" -> getString(R.string.msg_notify_like)
        "comment" -> getString(R.string.msg_notify_comment)
        else -> getString(R.string.msg_notify_official)
    }

    private fun loadList() {
        // Without an objectId nothing is loaded and the hint keeps its current state.
        val objectId = account.objectId ?: return
        emptyHint.visibility = View.GONE
        // The network call runs on IO and all view and list changes switch to Main. lifecycleScope
        // cancels the work if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val result = MsgApi.notifyList(objectId, type, limit = 50)
            withContext(Dispatchers.Main) {
                if (result.isFailure) {
                    emptyHint.text = getString(R.string.msg_load_fail)
                    emptyHint.visibility = View.VISIBLE
                    // On failure the hint becomes a tap-to-retry control that calls loadList
                    // again.
                    emptyHint.setOnClickListener { loadList() }
                } else {
                    items.clear()
                    // A success holding null is treated as an empty list.
                    items.addAll(result.getOrNull() ?: emptyList())
                    // The whole list is replaced, so the adapter is told everything changed.
                    adapter.notifyDataSetChanged()
                    // 重试成功后提示恢复为「暂无消息」，不再留着上次的失败文字
                    emptyHint.text = getString(R.string.msg_empty)
                    emptyHint.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }
    }

    private fun onItemClick(item: MsgApi.NotifyItem) {
        // For "user" and "comment" targets the sender's profile opens. Every other target type
        // opens DetailActivity with targetId passed as "objectId". A blank id makes the tap do
        // nothing.
        when (item.targetType) {
            "user", "comment" -> {
                if (!item.fromUserId.isBlank())
                    openUser(item.fromUserId)
            }

            else -> {
                if (!item.targetId.isBlank()) {
                    val intent = Intent(this, DetailActivity::class.java)
                    intent.putExtra("objectId", item.targetId)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * 打开用户资料弹窗
     */
    private fun openUser(userId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Looks the user up in the "users" collection with no extra parameters, off the
                // main thread.
                val map = CloudBase.api.getById("users", userId, emptyMap())
                withContext(Dispatchers.Main) {
                    val data = map?.toMutableMap() ?: mutableMapOf()
                    // Guarantees the popup gets the id, even when the record omits it or the
                    // lookup returned null and an empty map is used.
                    if (!data.containsKey("objectId")) data["objectId"] = userId
                    UserPopup.show(this@NotifyListActivity, data)
                }
            } catch (e: Exception) {
                // Any exception, whether not found or a network error, ends in this single toast.
                withContext(Dispatchers.Main) { toast("用户不存在或网络异常") }
            }
        }
    }

    inner class NotifyAdapter : RecyclerView.Adapter<NotifyViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotifyViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_notify, parent, false)
            return NotifyViewHolder(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: NotifyViewHolder, position: Int) {
            val item = items[position]
            // A blank sender name becomes the placeholder "用户". The "official" title ignores the
            // name, and an unknown type shows only the name.
            val name = if (item.fromUserName.isBlank()) "用户" else item.fromUserName
            holder.title.text = when (item.type) {
                "follow" -> name + " 关注了你"
                "official" -> getString(R.string.msg_notify_official)
                "like" -> name + " 赞了你的作品"
                "comment" -> name + " 评论了你"
                else -> name
            }
            holder.content.text = item.content
            holder.time.text = item.timeText

            // 头像：有则加载
            if (!item.fromUserHeader.isBlank()) {
                UserPopup.loadAvatar(holder.icon, item.fromUserHeader)
            } else {
                holder.icon.setImageResource(R.drawable.ic_person)
                holder.icon.colorFilter = null
            }

            // 类型标签：文字、背景色、文字颜色
            val (label, bgColor, fgColor) = when (item.type) {
                "follow" -> Triple("关注", resolveMd3(MR.attr.colorSecondaryContainer), resolveMd3(MR.attr.colorOnSecondaryContainer))
                "official" -> Triple("官方", ThemeManager.primaryColor(this@NotifyListActivity), ThemeManager.onPrimaryColor(this@NotifyListActivity))
                "like" -> Triple("赞", resolveMd3(MR.attr.colorErrorContainer), resolveMd3(MR.attr.colorOnErrorContainer))
                "comment" -> Triple("评", resolveMd3(MR.attr.colorPrimaryContainer), resolveMd3(MR.attr.colorOnPrimaryContainer))
                else -> Triple("", resolveMd3(MR.attr.colorSurfaceVariant), ThemeManager.onSurfaceColor(this@NotifyListActivity))
            }
            // tvType is looked up as nullable, so layouts without it just skip the tag.
            holder.type?.apply {
                text = label
                setTextColor(fgColor)
                backgroundTintList = ColorStateList.valueOf(bgColor)
            }
            // The click reads items at the position captured at bind time.
            holder.itemView.setOnClickListener { onItemClick(items[position]) }
        }
    }

    /**
     * Resolves one color attribute from the activity theme, falling back to the onSurface color
     * when the attribute has no color. The TypedArray is recycled after the single read.
     */
    private fun resolveMd3(attr: Int): Int {
        val arr = theme.obtainStyledAttributes(intArrayOf(attr))
        val color = arr.getColor(0, ThemeManager.onSurfaceColor(this))
        arr.recycle()
        return color
    }

    class NotifyViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.ivIcon)
        val title: TextView = v.findViewById(R.id.tvTitle)
        val content: TextView = v.findViewById(R.id.tvContent)
        val time: TextView = v.findViewById(R.id.tvTime)
        val type: TextView? = v.findViewById(R.id.tvType)
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}

/*
 * Runs a one-to-one chat screen. Peer details come from intent extras, and the conversation id
 * comes from an extra or is built from both user ids. Every message lives in the shared `messages`
 * list, which the inner ChatAdapter reads at bind time. onCreate sets up the views, insets and
 * adapter before it calls loadHistory or wires send. loadHistory covers the screen with a skeleton
 * overlay while it fetches history on the IO dispatcher, then replaces the list on the main thread
 * and marks the chat read. send shows a pending message at once and patches it with the server
 * reply.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.net.MsgApi
import com.melneto.mstojs2.net.MsgApi.ChatMessage
import com.melneto.mstojs2.ui.ChatRootLayout
import com.melneto.mstojs2.ui.ThemeManager
import com.melneto.mstojs2.ui.UiUtils
import com.melneto.mstojs2.ui.UserPopup
import com.melneto.mstojs2.ui.skeletonRow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatActivity : BaseActivity() {
    override var showPlayerBar: Boolean = false
    override val skipBackgroundWalk: Boolean = true
    /**
     * Icon shade follows the primary colour, the same colour onCreate gives the toolbar and the
     * root's statusBarColor.
     */
    override val statusBarLightIcons: Boolean
        get() = UiUtils.statusBarLightIconsForBackground(ThemeManager.primaryColor(this))

    /**
     * If this stays blank after reading the extras, onCreate shows a toast and finishes before
     * loading anything.
     */
    private var peerId = ""
    private var peerName = ""
    private var peerHeader = ""
    /**
     * Read by the adapter on every bind, so changing it and calling notifyDataSetChanged redraws
     * every avatar of mine.
     */
    private var myHeader = ""
    private var conversationId = ""

    private lateinit var account: AccountStore
    private lateinit var recycler: RecyclerView
    private lateinit var etInput: EditText
    private lateinit var btnSend: MaterialButton

    // 对方头像（异步拿到头像地址后再刷新）
    private lateinit var ivPeerAvatar: ImageView

    /**
     * Backing list for the adapter. loadHistory, send and the insets listener all touch it, and
     * they change or read it only on the main thread.
     */
    private val messages = mutableListOf<ChatMessage>()
    private lateinit var adapter: ChatAdapter

    /**
     * Returns an unrounded Float because corner radius and stroke width accept fractional pixels.
     */
    private fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    // 圆角气泡背景
    private fun buildBubbleDrawable(isMine: Boolean): MaterialShapeDrawable {
        val shapes = ShapeAppearanceModel.builder()
            .setAllCorners(CornerFamily.ROUNDED, dpToPx(14f))
            .build()
        val drawable = MaterialShapeDrawable(shapes)

        if (isMine) {
            // 自己的气泡
            drawable.setTint(ThemeManager.primaryColor(this))
        } else {
            // 别人的气泡
            if (ThemeManager.isDarkPalette(this)) {
                drawable.setTint(ThemeManager.surfaceColor(this))
                drawable.setStroke(dpToPx(1f), outlineColor())
            } else {
                drawable.setTint(ContextCompat.getColor(this, R.color.bubble_peer_fill_light))
                drawable.setStroke(dpToPx(1f), ContextCompat.getColor(this, R.color.bubble_peer_stroke_light))
            }
        }
        return drawable
    }

    // 加载聊天记录（加载期间显示骨架屏蒙版）
    private fun loadHistory() {
        // 加载中蒙版布局（全屏，盖住聊天内容）
        val overlay = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            // The hex literals exceed Int.MAX_VALUE, so Kotlin types them as Long, and toInt()
            // keeps the ARGB bits. The 0x80 alpha makes the overlay about half transparent.
            setBackgroundColor(
                if (ThemeManager.isDarkPalette(context)) 0x80000000.toInt() else 0x80FFFFFF.toInt()
            )
        }

        val padDp = 12f
        val dm = overlay.resources.displayMetrics

        // Truncates toward zero. For example, 12dp at density 2.75 gives 33.0 → 33, and 56dp gives
        // 154.
        fun dp2px(dp: Float): Int = (dp * dm.density).toInt()

        // 骨架行容器（顶部对齐）
        val listContainer = LinearLayout(this@ChatActivity).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            )
            setPadding(dp2px(padDp), dp2px(56f), dp2px(padDp), 0)
            // With i = 0..4, rows 0, 2 and 4 are mine and rows 1 and 3 are the peer's, so three
            // mine and two peer rows alternate.
            repeat(5) { i ->
                val isMine = i % 2 == 0  // 交替
                addView(skeletonRow(overlay.context, isMine))
            }
        }
        overlay.addView(listContainer)

        // 添加到当前 Activity 内容区，盖在列表上
        addContentView(overlay, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // 后台拉取历史记录
        lifecycleScope.launch(Dispatchers.IO) {
            // onCreate only calls loadHistory after the isLoggedIn check, so a blank id is the
            // fallback case here.
            val objectId = account.objectId ?: ""
            // Asks for at most 50 messages.
            val result = MsgApi.chatHistory(objectId, peerId, 50)

            // 回到主线程关闭蒙版
            withContext(Dispatchers.Main) {
                // 移除蒙版
                (overlay.parent as? ViewGroup)?.removeView(overlay)

                result.onSuccess { list ->
                    messages.clear()
                    messages.addAll(list)
                    adapter.notifyDataSetChanged()
                    scrollToBottom()

                    // 标记已读
                    val effectiveId = account.objectId ?: ""
                    // Read-marking runs only after a successful load, in its own IO coroutine, and
                    // its result is ignored.
                    if (effectiveId.isNotBlank()) {
                        lifecycleScope.launch(Dispatchers.IO) {
                            MsgApi.markChatRead(effectiveId, peerId)
                        }
                    }
                }.onFailure { toast("加载失败，请检查网络") }
            }
        }
    }

    /**
     * Orders the ids by string comparison so both users get the same id. For example, ("u2","u1")
     * and ("u1","u2") both give "u1_u2".
     */
    private fun makeConversationId(a: String, b: String): String =
        if (a <= b) "${a}_$b" else "${b}_$a"

    /**
     * setContentView triggers this callback, so the transparent colour is applied once content
     * exists.
     */
    override fun onContentChanged() {
        super.onContentChanged()
        // 状态栏透明
        window.statusBarColor = Color.TRANSPARENT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars. The insets listener below then pads the bottom
        // by hand.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_chat)

        account = AccountStore(this)

        // 1. 先用本地缓存的头像
        myHeader = account.userHeader ?: ""

        // 2. 本地没有头像时异步拉取
        val myObjectId = account.objectId ?: ""
        // Fetches from the network only when there is no cached header and there is an id to look
        // it up with.
        if (myHeader.isBlank() && myObjectId.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                val remoteHeader = MsgApi.userHeaderById(myObjectId)
                if (remoteHeader != null && remoteHeader.isNotBlank()) {
                    withContext(Dispatchers.Main) {
                        myHeader = remoteHeader
                        // 刷新列表中自己的头像
                        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
                    }
                }
            }
        }

        peerId     = intent.getStringExtra("peerId")     ?: ""
        peerName   = intent.getStringExtra("peerName")   ?: "用户"
        peerHeader = intent.getStringExtra("peerHeader") ?: ""

        // A blank extra counts as missing, so the id is then derived from both user ids.
        conversationId = intent.getStringExtra("conversationId")?.takeUnless { it.isBlank() } ?: run {
            val myId = account.objectId ?: ""
            makeConversationId(myId, peerId)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val bg      = ThemeManager.primaryColor(this)
        toolbar.setBackgroundColor(bg)
        findViewById<ChatRootLayout>(R.id.root).statusBarColor = bg
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // 3. 设置标题与对方头像
        findViewById<TextView>(R.id.tvPeerName).text = peerName
        ivPeerAvatar = findViewById(R.id.ivPeerAvatar)
        UserPopup.loadAvatar(ivPeerAvatar, peerHeader)

        // 对方头像为空时异步拉取
        if (peerHeader.isBlank() && peerId.isNotBlank()) {
            lifecycleScope.launch(Dispatchers.IO) {
                val remoteHeader = MsgApi.userHeaderById(peerId)
                if (remoteHeader != null && remoteHeader.isNotBlank()) {
                    withContext(Dispatchers.Main) {
                        peerHeader = remoteHeader
                        UserPopup.loadAvatar(ivPeerAvatar, peerHeader)
                    }
                }
            }
        }

        // 4. 点头像显示用户弹窗
        findViewById<View>(R.id.cvPeerAvatar).setOnClickListener {
            // Passes peerHeader as it stands when clicked, so an avatar fetched later is included.
            UserPopup.show(this, mapOf(
                "objectId"   to peerId,
                "UserName"   to peerName,
                "UserHeader" to peerHeader
            ))
        }

        etInput = findViewById(R.id.etInput)
        btnSend = findViewById(R.id.btnSend)
        btnSend.setTextColor(ThemeManager.onPrimaryColor(this))

        recycler = findViewById(R.id.list)
        // stackFromEnd keeps the list anchored at the bottom edge while the newest (last) message
        // is drawn lowest, where scrollToBottom() goes.
        recycler.layoutManager = LinearLayoutManager(this).also { it.stackFromEnd = true }
        adapter = ChatAdapter()
        recycler.adapter = adapter

        findViewById<View>(R.id.contentRoot)?.let { root ->
            ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
                val ime      = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                val navBar   = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                // Uses the larger inset so the input sits above whichever is taller. For example,
                // keyboard 800px and nav bar 48px give 800, and with the keyboard closed ime is 0
                // and the padding is 48.
                val bottom   = maxOf(ime, navBar)
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)

                // 键盘弹出时滚动到底部
                if (ime > 0 && messages.isNotEmpty()) {
                    // Posting defers the scroll until after the layout pass that applies the new
                    // padding.
                    recycler.post { recycler.scrollToPosition(messages.size - 1) }
                }
                // Returns the insets unconsumed so child views still receive them.
                insets
            }
            // Forces a first dispatch so the padding is set before any keyboard event.
            ViewCompat.requestApplyInsets(root)
        }

        // This runs after the views and adapter are set up, so finishing here leaves no lateinit
        // field unassigned.
        if (!account.isLoggedIn) {
            Toast.makeText(this, "未登录，请先登录！", Toast.LENGTH_SHORT).show()
            startActivity(Intent(this, AccountActivity::class.java))
            finish()
            return
        }

        if (peerId.isBlank()) { toast("会话信息缺失"); finish(); return }

        loadHistory()

        btnSend.setOnClickListener { send() }
    }

    /**
     * Scrolls to the last index. It does nothing on an empty list, where size - 1 would be -1.
     */
    fun scrollToBottom() {
        if (messages.isNotEmpty()) recycler.scrollToPosition(messages.size - 1)
    }

    // 发送消息：先本地显示临时消息，发送完成后替换为服务端数据
    private fun send() {
        val text = etInput.text.toString().trim()
        // Whitespace-only input trims to empty and is ignored without clearing the field.
        if (text.isEmpty()) return

        // Bails out before clearing the field, so the typed text stays when there is no account
        // id.
        val myId = account.objectId ?: return
        etInput.setText("")

        // The timestamp-based id marks the message as local until the server id replaces it.
        // createdAt stays empty until then.
        val temp = ChatMessage(
            id             = "tmp_${System.currentTimeMillis()}",
            fromUserId     = myId,
            toUserId       = peerId,
            conversationId = conversationId,
            content        = text,
            createdAt      = "",
            pending        = true
        )
        messages.add(temp)
        adapter.notifyItemInserted(messages.size - 1)
        scrollToBottom()

        lifecycleScope.launch(Dispatchers.IO) {
            val result = MsgApi.sendChat(myId, peerId, conversationId, text)
            withContext(Dispatchers.Main) {
                // The lookup runs after the switch to the main thread, so it sees the list as it
                // is now. It finds the first element equal to temp, or -1 if loadHistory cleared
                // it meanwhile.
                val idx = messages.indexOf(temp)
                result.onSuccess { map ->
                    val msgId   = map["objectId"] as? String ?: map["_id"] as? String ?: temp.id
                    val created = map["createdAt"] as? String ?: temp.createdAt
                    if (idx >= 0) {
                        // Only this copy has pending false. The copy in the failure branch keeps
                        // pending true.
                        messages[idx] = temp.copy(id = msgId, createdAt = created, pending = false)
                        adapter.notifyItemChanged(idx)
                    }
                }.onFailure {
                    if (idx >= 0) {
                        // On failure the message keeps pending true, and its text gets a trailing
                        // mark.
                        messages[idx] = temp.copy(content = temp.content + " ✗")
                        adapter.notifyItemChanged(idx)
                    }
                    toast(getString(R.string.msg_send_fail))
                }
                scrollToBottom()
            }
        }
    }

    // 主题中的描边颜色，取不到时用 onSurface 色
    private fun outlineColor(): Int {
        // Reads one attribute, so its value is at index 0. The TypedArray must be recycled after
        // reading.
        val ta = theme.obtainStyledAttributes(intArrayOf(R.attr.chatBubbleStrokePeer))
        val c = ta.getColor(0, ThemeManager.onSurfaceColor(this))
        ta.recycle()
        return c
    }


    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()

    /**
     * An inner class, so it reads messages, account and both header fields straight from the
     * activity.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatViewHolder>() {
        override fun getItemCount() = messages.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_msg, parent, false)
            return ChatViewHolder(v)
        }

        override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
            val msg     = messages[position]
            // With no stored id, myId is "", and only messages with an empty sender count as mine.
            val myId    = account.objectId ?: ""
            val isMine  = msg.fromUserId == myId

            holder.bubble.text = msg.content

            // 气泡布局方向
            (holder.container.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.gravity = if (isMine) Gravity.END else Gravity.START
                holder.container.layoutParams = lp
            }

            // 头像
            val avatarUrl = if (isMine) myHeader else peerHeader
            // Both avatar views have their visibility set on every bind, because recycled holders
            // keep whatever the last message set.
            if (isMine) {
                holder.ivAvatarLeft.visibility  = View.GONE
                holder.ivAvatarRight.visibility = View.VISIBLE
                UserPopup.loadAvatar(holder.ivAvatarRight, avatarUrl)
            } else {
                holder.ivAvatarLeft.visibility  = View.VISIBLE
                holder.ivAvatarRight.visibility = View.GONE
                UserPopup.loadAvatar(holder.ivAvatarLeft, avatarUrl)
            }

            // 气泡背景
            holder.bubble.background = buildBubbleDrawable(isMine)

            // 文字颜色
            holder.bubble.setTextColor(
                if (isMine) ThemeManager.onPrimaryColor(this@ChatActivity)
                else ThemeManager.onSurfaceColor(this@ChatActivity)
            )
        }
    }

    /**
     * Looks up the row's views once per holder so binding does not repeat findViewById.
     */
    class ChatViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: ViewGroup = v.findViewById(R.id.container)
        val bubble:    TextView  = v.findViewById(R.id.tvBubble)
        val ivAvatarLeft:  ImageView = v.findViewById(R.id.ivAvatarLeft)
        val ivAvatarRight: ImageView = v.findViewById(R.id.ivAvatarRight)
    }
}

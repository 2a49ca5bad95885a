/*
 * Robolectric tests of ChatActivity and UserPopup against two local servers. A CloudStub holds
 * users and chat rows; a MockWebServer serves avatar images and fails everything else. setUp seeds
 * the own user with an avatar and a peer without one, and login stores the own user as a finished
 * login would. The tests read internal state through reflection on messages and force a layout to
 * read rows in order. They wait on background work with waitFor before asserting.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.Start.Companion.waitFor
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.net.EndpointManager
import com.melneto.mstojs2.net.MsgApi.ChatMessage
import com.melneto.mstojs2.ui.UserPopup
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.CloudStub

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Created per test instance and closed, together with local, in tearDown.
     */
    private val stub = CloudStub()
    /** 本机的另一台服务器：*.png 给一张 1×1 图，其余请求一律 400（当作出错的后端） */
    private val local = MockWebServer()
    private lateinit var me: Map<String, Any?>
    private lateinit var peer: Map<String, Any?>
    private val myId get() = me["objectId"] as String
    private val peerId get() = peer["objectId"] as String

    /**
     * The 400 with a JSON error body is what a send receives once the endpoint is switched to
     * local.
     */
    @Before fun setUp() {
        local.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.url.encodedPath.endsWith(".png")) MockResponse.Builder().body(Buffer().write(PNG)).build()
                else MockResponse.Builder().code(400).body("""{"code":1,"error":"down"}""").build()
        }
        local.start()
        EndpointManager.applyRemote(app, listOf(stub.start()), null)
        // The own user's avatar address points at local, so loading it needs nothing from the
        // stub.
        me = stub.addUser("me", "pw", mapOf("UserName" to "我", "UserHeader" to png("me")))
        peer = stub.addUser("bob", "pw", mapOf("UserName" to "Bob"))
    }

    @After fun tearDown() { stub.close(); local.close() }

    private fun png(name: String) = local.url("/$name.png").toString()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /** 按 AccountActivity 登录成功后的样子存入本地登录信息 */
    private fun login(withHeader: Boolean = true) =
        AccountStore(app).saveLogin(if (withHeader) me else me - "UserHeader")

    /**
     * Returns the controller without running the lifecycle, so a test can stop after create.
     */
    private fun open(vararg extras: Pair<String, String>) = Robolectric.buildActivity(ChatActivity::class.java,
        Intent(app, ChatActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })

    private fun openPeer(vararg more: Pair<String, String>) = open("peerId" to peerId, "peerName" to "Bob", *more)

    private fun say(from: String, to: String, text: String) =
        stub.seed(CloudStub.CHAT, mapOf("fromUserId" to from, "toUserId" to to, "content" to text, "read" to false))

    /**
     * messages is private in ChatActivity; reflection lets the tests check the pending flag and
     * server ids.
     */
    @Suppress("UNCHECKED_CAST")
    private fun messages(a: ChatActivity) =
        ChatActivity::class.java.getDeclaredField("messages").apply { isAccessible = true }.get(a) as List<ChatMessage>

    /** 排版后的消息行（自上而下） */
    private fun rows(a: ChatActivity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.list)
        // An exact 1080×1920 measure and layout creates the visible rows. They are sorted by top
        // so that index 0 is the oldest message shown.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
    }

    /**
     * Depth-first search that returns the first view matching hit, including v itself.
     */
    private fun find(v: View, hit: (View) -> Boolean): View? = if (hit(v)) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), hit) } }

    private fun bubbles(a: ChatActivity) = rows(a).map { it.findViewById<TextView>(R.id.tvBubble).text.toString() }
    /**
     * Counts as loaded only when the tag still holds the expected address and the drawable is a
     * bitmap not created from the ic_person placeholder.
     */
    private fun loaded(iv: ImageView, url: String) =
        iv.tag == url && iv.drawable is BitmapDrawable && shadowOf(iv.drawable).createdFromResId != R.drawable.ic_person

    private fun input(a: ChatActivity, text: String) {
        a.findViewById<EditText>(R.id.etInput).setText(text)
        a.findViewById<View>(R.id.btnSend).performClick()
    }

    @Test
    fun notLoggedInOpensAccountAndMissingPeerCloses() {
        val a = openPeer().setup().get()
        assertEquals(AccountActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Without a login, the page starts AccountActivity and closes itself.
        assertTrue(a.isFinishing)

        login()
        val b = open("peerName" to "Bob").setup().get()
        assertEquals("会话信息缺失", ShadowToast.getTextOfLatestToast())
        assertTrue(b.isFinishing)
        // A missing peerId closes the page before any chat request is sent.
        assertFalse(stub.requests.any { it.url.encodedPath.contains("msg/chat") })
    }

    @Test
    fun historyLoadsUnderSkeletonNewestLastAndIsMarkedRead() {
        login()
        say(myId, peerId, "one"); say(peerId, myId, "two"); say(peerId, myId, "three")
        // Only create runs, so the skeleton overlay can be counted before history arrives. The
        // overlay is removed once the three seeded messages show, oldest first.
        val c = openPeer().create()
        val content = c.get().findViewById<ViewGroup>(android.R.id.content)
        assertEquals("skeleton overlay over the chat", 2, content.childCount)
        val a = c.start().postCreate(null).resume().visible().get()
        waitFor("history") { messages(a).size == 3 }
        assertEquals(1, content.childCount)
        assertEquals(listOf("one", "two", "three"), bubbles(a))
        // Only messages the peer sent get marked read.
        waitFor("read mark") { stub.rows(CloudStub.CHAT).filter { it["fromUserId"] == peerId }.all { it["read"] == true } }
    }

    @Test
    fun sendShowsAtOnceThenTakesServerIdAndTime() {
        login()
        val a = openPeer().setup().get()
        waitFor("history shown") { a.findViewById<ViewGroup>(android.R.id.content).childCount == 1 }
        input(a, "  hi  ")
        // The input is trimmed, cleared and shown as pending at once, before the server replies.
        assertEquals("", a.findViewById<EditText>(R.id.etInput).text.toString())
        assertEquals(listOf("hi"), bubbles(a))
        assertTrue(messages(a).single().pending)
        waitFor("server reply") { !messages(a).single().pending }
        val row = stub.rows(CloudStub.CHAT).single()
        val m = messages(a).single()
        assertEquals(row["objectId"], m.id)
        assertEquals(row["createdAt"], m.createdAt)
        assertEquals(listOf(myId, peerId, "hi"), listOf(row["fromUserId"], row["toUserId"], row["content"]))
        // conversationId is both ids sorted and joined by "_". For example, ids "b" and "a" give
        // "a_b" whichever side sends.
        assertEquals(listOf(myId, peerId).sorted().joinToString("_"), row["conversationId"])
    }

    @Test
    fun emptyInputSendsNothingAndFailedSendKeepsMessageMarked() {
        login()
        val a = openPeer().setup().get()
        // Waiting for the read mark means history loading is over before any input is tried.
        waitFor("history") { stub.requests.any { it.url.encodedPath.endsWith("msg/chat/read") } }
        input(a, "   ")
        idle()
        assertTrue(messages(a).isEmpty())
        assertFalse(stub.requests.any { it.url.encodedPath.endsWith("msg/chat/send") })

        // From here every request goes to local, which answers 400, so the send fails.
        EndpointManager.applyRemote(app, listOf(local.url("/api").toString()), null)
        input(a, "lost")
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_send_fail) }
        // The failed message stays in the list, shown with a trailing mark.
        assertEquals(listOf("lost ✗"), bubbles(a))
    }

    @Test
    fun bothAvatarsLoadAndPeerAvatarOpensUserPopup() {
        login()  // 自己的头像在本地登录信息里
        say(myId, peerId, "mine"); say(peerId, myId, "theirs")
        val a = openPeer("peerHeader" to png("bob")).setup().get()
        waitFor("avatars") {
            val r = rows(a)
            // Row 0 is the own message with its avatar on the right, and row 1 is the peer's with
            // the left avatar. The header avatar uses the peerHeader extra.
            r.size == 2 && loaded(a.findViewById(R.id.ivPeerAvatar), png("bob")) &&
                loaded(r[0].findViewById(R.id.ivAvatarRight), png("me")) && loaded(r[1].findViewById(R.id.ivAvatarLeft), png("bob"))
        }
        // The own avatar came from the stored login, so no user lookup was sent.
        assertFalse(stub.requests.any { it.url.encodedPath.endsWith("/$myId") })

        a.findViewById<View>(R.id.cvPeerAvatar).performClick()
        val popup = ShadowDialog.getLatestDialog()
        assertTrue(popup.isShowing)
        assertTrue("Bob" in Start.texts(popup.window!!.decorView))

        // 本地没有自己的头像时向服务器取
        login(withHeader = false)
        // With no avatar in the stored login, the page fetches the own user from the server to get
        // one.
        val b = openPeer("peerHeader" to png("bob")).setup().get()
        waitFor("own avatar from server") { rows(b).size == 2 && loaded(rows(b)[0].findViewById(R.id.ivAvatarRight), png("me")) }
        assertTrue(stub.requests.any { it.url.encodedPath.endsWith("/$myId") })
    }

    @Test
    fun userPopupShowsAvatarAndNameAndMessageButtonOpensChat() {
        // Any activity can host the popup; BaseActivity needs no extras.
        val host = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        UserPopup.show(host, mapOf("objectId" to "u1", "UserName" to "Bob", "UserHeader" to png("bob")))
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("Bob", "发消息"), Start.texts(view))
        waitFor("avatar") { find(view) { it is ImageView && loaded(it, png("bob")) } != null }
        find(view) { it is Button && it.text == "发消息" }!!.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val chat = shadowOf(host).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The button passes the id, name and avatar address as the peerId, peerName and peerHeader
        // extras.
        assertEquals(listOf("u1", "Bob", png("bob")), listOf("peerId", "peerName", "peerHeader").map { chat.getStringExtra(it) })

        // 空的 UserName 换用 username；地址给的不是图时留着占位图
        val broken = local.url("/none").toString()
        // A blank UserName falls back to username, and a 400 answer for the avatar leaves the
        // placeholder.
        UserPopup.show(host, mapOf("UserName" to " ", "username" to "Carol", "UserHeader" to broken))
        val v2 = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals("Carol", Start.texts(v2)[0])
        // Two requests reach local: the first popup's avatar, then the broken address.
        waitFor("avatar request") { local.requestCount == 2 }
        // The download thread posts its result. The sleep gives it time to do so, and idle then
        // runs the posted block.
        Thread.sleep(100); idle()
        assertEquals(R.drawable.ic_person, shadowOf((find(v2) { it.tag == broken } as ImageView).drawable).createdFromResId)
    }

    companion object {
        val PNG: ByteArray = java.util.Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
    }
}

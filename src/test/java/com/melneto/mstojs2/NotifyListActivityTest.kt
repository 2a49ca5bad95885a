/*
 * Robolectric tests for the notification list screen, run against a local CloudStub backend that
 * holds notification rows for a logged-in user and a second user who sends them. setUp starts the
 * stub, points EndpointManager at it, creates both users and pins the default time zone so
 * rendered times are predictable; tearDown closes the stub and restores the zone. Each test logs
 * in (or deliberately does not), seeds rows, opens the activity with a type extra, and then polls
 * through Start.waitFor while the main looper is drained, because loading is asynchronous. rows()
 * forces a measure and layout pass so the RecyclerView binds child views that can be inspected.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.melneto.mstojs2.Start.Companion.waitFor
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.data.MsgStore
import com.melneto.mstojs2.net.EndpointManager
import com.melneto.mstojs2.ui.ThemeManager
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CloudStub
import java.util.TimeZone
import com.google.android.material.R as MR

@RunWith(RobolectricTestRunner::class)
class NotifyListActivityTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stub = CloudStub()
    /**
     * Captured before setUp changes it, so tearDown can restore the JVM-wide default for later
     * tests in the same process.
     */
    private val tz = TimeZone.getDefault()
    private lateinit var me: Map<String, Any?>
    private lateinit var bob: String
    private lateinit var api: String
    /**
     * The logged-in user's object id as assigned by the stub; it is only readable after setUp has
     * filled me.
     */
    private val myId get() = me["objectId"] as String

    @Before fun setUp() {
        // A UTC+8 zone makes the time column predictable: a createdAt of 08:30Z in the like test
        // is rendered as 16:30.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        api = stub.start()
        // Points the app's network layer at the stub before any activity is opened, so every
        // request goes to it.
        EndpointManager.applyRemote(app, listOf(api), null)
        me = stub.addUser("me", "pw")
        bob = stub.addUser("bob", "pw", mapOf("UserName" to "Bob"))["objectId"] as String
    }

    @After fun tearDown() { stub.close(); TimeZone.setDefault(tz) }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Persists the stub user record as the current login; a test that skips this exercises the
     * not-logged-in redirect instead.
     */
    private fun login() = AccountStore(app).saveLogin(me)
    private fun open(type: String) = Robolectric.buildActivity(NotifyListActivity::class.java,
        Intent(app, NotifyListActivity::class.java).putExtra(NotifyListActivity.EXTRA_TYPE, type)).setup().get()

    /**
     * Every seeded row belongs to the logged-in user, is unread and comes from the second user
     * unless overridden; entries in f are added last, so they replace defaults with the same key,
     * as the empty fromUserName does in the colour test.
     */
    private fun notify(type: String, vararg f: Pair<String, Any?>) = stub.seed(CloudStub.NOTIFY,
        mapOf("uid" to myId, "type" to type, "read" to false, "fromUserId" to bob, "fromUserName" to "Bob") + f)

    private fun rows(a: NotifyListActivity): List<View> {
        val rv = a.findViewById<RecyclerView>(R.id.list)
        // Nothing lays out the RecyclerView on its own here, so it gets an exact 1080x1920 size
        // and a layout pass to bind the visible rows; sorting by top returns them in on-screen
        // order rather than child-index order.
        rv.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.sortedBy { it.top }
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun hint(a: NotifyListActivity) = a.findViewById<TextView>(R.id.emptyHint)
    /**
     * The assertion fails the test if the theme lacks attr, so a missing attribute cannot silently
     * compare as colour zero.
     */
    private fun color(a: NotifyListActivity, attr: Int) =
        TypedValue().also { assertTrue(a.theme.resolveAttribute(attr, it, true)) }.data

    @Test
    fun likeListShowsRowsResetsUnreadAndMarksRead() {
        login()
        // Unread counters for two types are set first, to show that opening the like list clears
        // only the like counter and leaves comment at 2.
        MsgStore(app).setCount("like", 3); MsgStore(app).setCount("comment", 2)
        notify("like", "content" to "好听", "targetType" to "score", "targetId" to "s1", "createdAt" to "2024-05-01T08:30:00.000Z")
        notify("comment", "content" to "c")
        // A like row owned by the other user must neither appear in the list nor be marked read.
        stub.seed(CloudStub.NOTIFY, mapOf("uid" to bob, "type" to "like", "read" to false))
        val a = open("like")
        assertEquals("收到的赞", a.findViewById<CollapsingToolbarLayout>(R.id.collapsing).title)
        assertEquals(0, MsgStore(app).count("like"))
        assertEquals(2, MsgStore(app).count("comment"))
        // Exactly one row is expected, because the comment row has another type and the third row
        // has another uid.
        waitFor("list") { rows(a).size == 1 }
        val row = rows(a).single()
        assertEquals(listOf("Bob 赞了你的作品", "好听", "2024-05-01 16:30", "赞"),
            listOf(R.id.tvTitle, R.id.tvContent, R.id.tvTime, R.id.tvType).map { text(row, it) })
        assertEquals(View.GONE, hint(a).visibility)
        waitFor("read mark") { stub.rows(CloudStub.NOTIFY).single { it["uid"] == myId && it["type"] == "like" }["read"] == true }
        // Every row except the user's own like stays unread, which shows that marking read is
        // scoped by both uid and type.
        assertEquals(listOf(false, false), stub.rows(CloudStub.NOTIFY).filter { it["type"] != "like" || it["uid"] != myId }.map { it["read"] })
    }

    @Test
    fun eachTypeHasItsTitleRowTitleLabelAndColours() {
        login()
        // An empty sender name makes the row title fall back to a generic user wording, as the
        // expected follow entry shows.
        notify("follow", "fromUserName" to "")
        notify("official", "content" to "维护")
        notify("like"); notify("comment")
        // 类型 → 页面标题、行标题、标签、标签背景、标签文字色
        val want = mapOf(
            "follow" to listOf("新增关注", "用户 关注了你", "关注", MR.attr.colorSecondaryContainer, MR.attr.colorOnSecondaryContainer),
            "official" to listOf("官方通知", "官方通知", "官方", null, null),
            "like" to listOf("收到的赞", "Bob 赞了你的作品", "赞", MR.attr.colorErrorContainer, MR.attr.colorOnErrorContainer),
            "comment" to listOf("评论回复", "Bob 评论了你", "评", MR.attr.colorPrimaryContainer, MR.attr.colorOnPrimaryContainer))
        for ((type, w) in want) {
            val a = open(type)
            assertEquals(w[0], a.findViewById<CollapsingToolbarLayout>(R.id.collapsing).title)
            waitFor(type) { rows(a).size == 1 }
            val row = rows(a).single()
            assertEquals(w.subList(1, 3), listOf(text(row, R.id.tvTitle), text(row, R.id.tvType)))
            val label = row.findViewById<TextView>(R.id.tvType)
            // Official notifications expect no container attributes, so their label colours fall
            // back to ThemeManager's primary and on-primary colours.
            val bg = (w[3] as Int?)?.let { color(a, it) } ?: ThemeManager.primaryColor(a)
            val fg = (w[4] as Int?)?.let { color(a, it) } ?: ThemeManager.onPrimaryColor(a)
            // The type is passed as the assertion message, so a failure names the notification
            // type whose colour was wrong.
            assertEquals(type, bg, label.backgroundTintList!!.defaultColor)
            assertEquals(type, fg, label.currentTextColor)
        }
    }

    @Test
    fun emptyListShowsHintAndFailedLoadRetriesOnTap() {
        login()
        val a = open("follow")
        waitFor("empty") { hint(a).visibility == View.VISIBLE }
        assertEquals("暂无消息", hint(a).text.toString())

        // A second MockWebServer that answers every request with HTTP 400 acts as a failing
        // backend; use closes it when the block ends.
        MockWebServer().apply { start() }.use { down ->
            down.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder().code(400).body("""{"code":1,"error":"down"}""").build()
            }
            EndpointManager.applyRemote(app, listOf(down.url("/api").toString()), null)
            val b = open("comment")
            // The empty-hint view also carries the error text, so the failure is detected by its
            // text matching the load-failure string.
            waitFor("failure") { hint(b).text.toString() == app.getString(R.string.msg_load_fail) }
            // The working endpoint is restored before the tap, so the retry started by
            // performClick reaches the stub and gets an empty list back.
            EndpointManager.applyRemote(app, listOf(api), null)
            hint(b).performClick()
            // 重试成功（列表为空）后提示回到「暂无消息」
            waitFor("retry") { hint(b).text.toString() == "暂无消息" && hint(b).visibility == View.VISIBLE }
        }
    }

    @Test
    fun userOrCommentRowOpensSenderPopupOtherOpensDetail() {
        login()
        notify("comment", "targetType" to "comment", "targetId" to "c1", "content" to "first")
        notify("comment", "targetType" to "score", "targetId" to "s1", "content" to "second")
        val a = open("comment")
        waitFor("list") { rows(a).size == 2 }
        // Rows are listed newest first, so the score comment seeded second sits at index 0 and
        // opens DetailActivity with its targetId.
        rows(a)[0].performClick()   // 新的在前：score
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertEquals("s1", next.getStringExtra("objectId"))

        // A row whose target is a comment opens a popup about the sender instead of starting an
        // activity, which is why nextStartedActivity is checked for null.
        rows(a)[1].performClick()
        waitFor("popup") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue("Bob" in Start.texts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun notLoggedInOpensAccount() {
        // Without login() the activity starts AccountActivity and finishes itself during setup.
        val a = open("like")
        assertEquals(AccountActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}

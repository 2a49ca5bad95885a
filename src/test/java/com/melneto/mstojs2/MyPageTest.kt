/*
 * Checks the personal page and the screens it opens against a CloudStub reached through
 * EndpointManager, with the account kept in AccountStore. A test first registers and logs in a
 * user, seeds cloud rows, opens the activity, clicks a button, and waits for the toast, the text
 * or the next intent produced by background calls. A separate server that answers 400 to
 * everything drives the failure paths. A stale session token makes the stub refuse writes, which
 * covers rejected edits and deletion.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.Start.Companion.waitFor
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.data.LocalScoresStore
import com.melneto.mstojs2.net.EndpointManager
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.CloudStub

@RunWith(RobolectricTestRunner::class)
class MyPageTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stub = CloudStub()
    private var failing: MockWebServer? = null

    @After fun close() { stub.close(); failing?.close() }

    /** 注册并登录一个用户，app 指向 stub；返回登录数据 */
    private fun login(fields: Map<String, Any?> = emptyMap(), token: String? = null): Map<String, Any?> {
        EndpointManager.applyRemote(app, listOf(stub.start()), null)
        val u = stub.addUser("u1", "pw", fields)
        AccountStore(app).saveLogin(if (token == null) u else u + ("sessionToken" to token))
        return u
    }

    /** 每个请求都答 400 的服务端（查询、写入都失败，且不触发换线） */
    private fun pointAtFailingServer() {
        failing = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // A 400 with an error body fails every query and write; per the helper's note, it
                // does not trigger switching lines.
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder().code(400).body("{\"code\":1,\"error\":\"x\"}").build()
            }
            start()
        }
        EndpointManager.applyRemote(app, listOf(failing!!.url("/api").toString()), null)
    }

    private fun open() = Robolectric.buildActivity(MyPageActivity::class.java).setup().get()

    private fun awaitToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Builds the pointer map the cloud rows use to reference a user by objectId.
     */
    private fun ptr(id: Any?) = mapOf("__type" to "Pointer", "className" to "users", "objectId" to id)

    @Test
    fun statsOnOpen() {
        val id = login()["objectId"]
        stub.seed("sky_ms", mapOf("name" to "a", "author" to ptr(id), "likes" to listOf("x", "y")))
        stub.seed("sky_ms", mapOf("name" to "b", "author" to ptr(id), "likes" to listOf("z")))
        // Row c belongs to someone else but lists this user in likeList, so it counts as one like
        // given, not received.
        stub.seed("sky_ms", mapOf("name" to "c", "author" to ptr("other"), "likeList" to listOf(id)))
        stub.seed(CloudStub.FOLLOW, mapOf("uid" to id, "targetId" to "p"))
        for (f in listOf("p", "q")) stub.seed(CloudStub.FOLLOW, mapOf("uid" to f, "targetId" to id))
        com.melneto.mstojs2.data.MsgStore(app).setCount("like", 2)
        val a = open()
        waitFor { text(a, R.id.userType2).isNotEmpty() }
        // 2 首投稿 ×10 + 收到 3 个赞 + 点过 1 个赞 = 24 分 → Lv.2
        assertEquals(listOf("3", "Lv.2", "1", "2"), listOf(R.id.likeNum, R.id.userType2, R.id.followNum, R.id.fansNum).map { text(a, it) })
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.msgNewDot).visibility)
        // The loading view is expected to be removed from the hierarchy, not just hidden.
        assertNull(a.findViewById<View>(R.id.loading))
        // The badge shows the like count stored in MsgStore before opening.
        assertEquals("2", text(a, R.id.badge_like))
    }

    @Test
    fun serverErrors() {
        // 统计查询失败 → 横线视图；喜欢列表、备份、分享列表失败各有提示
        login()
        pointAtFailingServer()
        val a = open()
        waitFor { a.findViewById<View>(R.id.loading) == null }
        // A failed stats query shows a dash for likes, no level, and zero follows and fans.
        assertEquals(listOf("—", "", "0", "0"), listOf(R.id.likeNum, R.id.userType2, R.id.followNum, R.id.fansNum).map { text(a, it) })
        assertEquals(View.GONE, a.findViewById<View>(R.id.msgNewDot).visibility)
        a.findViewById<View>(R.id.btnLike).performClick()
        awaitToast("获取喜欢列表失败，请检查网络")
        a.findViewById<View>(R.id.btnUpload).performClick()
        awaitToast("云端备份失败，请稍后重试")
        val share = Robolectric.buildActivity(ShareActivity::class.java,
            Intent(app, ShareActivity::class.java).putStringArrayListExtra("likeIds", arrayListOf("x"))).setup().get()
        // The share list is opened directly with one id so that its own failed load can be
        // checked.
        waitFor { text(share, R.id.emptyHint) == "加载失败，请检查网络" }
    }

    @Test
    fun myLikesNoneSaysSo() {
        login()
        val a = open()
        a.findViewById<View>(R.id.btnLike).performClick()
        awaitToast("你还没有喜欢的乐谱")
        // With no liked rows, nothing is started.
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun myLikesListedAndRowOpensDetail() {
        val u = login()
        val author = stub.addUser("au", "pw", mapOf("UserName" to "作者甲"))
        val row = stub.seed("sky_ms", mapOf("name" to "小星星", "author" to ptr(author["objectId"]), "content" to "1 1 5 5", "likeList" to listOf(u["objectId"])))
        stub.seed("sky_ms", mapOf("name" to "别的", "likeList" to listOf("x")))
        val a = open()
        a.findViewById<View>(R.id.btnLike).performClick()
        var next: Intent? = null
        // nextStartedActivity removes the intent from the queue as it is read, so the first
        // non-null one is captured here rather than read twice.
        waitFor { shadowOf(a).nextStartedActivity?.also { next = it } != null }
        // Only the row whose likeList contains this user's id is passed on; the other row is
        // excluded.
        assertEquals(listOf(row["objectId"]), next!!.getStringArrayListExtra("likeIds"))

        val share = Robolectric.buildActivity(ShareActivity::class.java, next).setup().get()
        val list = share.findViewById<ListView>(R.id.list)
        waitFor { list.adapter.count == 1 }
        val v = list.adapter.getView(0, null, list)
        // The author column shows the nickname of the user the row's pointer refers to.
        assertEquals("小星星 作者甲", text(v, R.id.itemName) + " " + text(v, R.id.itemAuthor))
        list.performItemClick(v, 0, 0)
        val detailIntent = shadowOf(share).nextStartedActivity
        assertEquals(row["objectId"], detailIntent.getStringExtra("objectId"))

        val detail = Robolectric.buildActivity(DetailActivity::class.java, detailIntent).setup().get()
        waitFor { text(detail, R.id.tvTitle) == "小星星" }
        assertEquals("作者甲", text(detail, R.id.tvUserName))
        assertEquals("1 1 5 5", text(detail, R.id.tvContent))
    }

    /**
     * Overload of text for a view, used for list rows.
     */
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun backupUploadsLocalScores() {
        val id = login()["objectId"]
        LocalScoresStore(app).save("曲一", "1 2 3")
        val a = open()
        a.findViewById<View>(R.id.btnUpload).performClick()
        awaitToast("已备份到云端")
        val backup = stub.rows("users").first { it["objectId"] == id }["backup"] as String
        // The user's backup field is a JSON string mapping each local score's name to its content.
        assertEquals("1 2 3", JSONObject(backup).getString("曲一"))
    }

    @Test
    fun backupForUnknownAccountAsksToLogInAgain() {
        // 云端没有这个用户（HTTP 404）
        login()
        // Changing the stored objectId to one the stub does not know makes the backup request come
        // back as 404.
        AccountStore(app).update("objectId", "gone")
        open().findViewById<View>(R.id.btnUpload).performClick()
        awaitToast("云端备份失败：账号信息不匹配，请重新登录后再试")
    }

    @Test
    fun passwordResetMailGoesToAccountEmail() {
        login(mapOf("email" to "u1@mail.test"))
        val a = open()
        a.findViewById<View>(R.id.btn_change).performClick()
        awaitToast("重置邮件已发送，请查收")
        // The stub records each reset request by email; only the account's own address was sent.
        assertEquals(listOf("u1@mail.test"), stub.resetRequests)
        AccountStore(app).update("email", "nobody@mail.test")
        a.findViewById<View>(R.id.btn_change).performClick()
        // An email that the stub does not know makes the request fail.
        awaitToast("发送失败，请稍后重试")
        AccountStore(app).update("email", null)
        a.findViewById<View>(R.id.btn_change).performClick()
        // With no email stored, the page refuses the reset itself.
        awaitToast("未绑定邮箱，无法重置密码")
    }

    @Test
    fun deleteAccountAfterConfirm() {
        val id = login()["objectId"]
        repeat(2) { stub.seed("sky_ms", mapOf("author" to ptr(id))) }
        stub.seed("sky_ms", mapOf("author" to ptr("other")))
        val a = open()
        a.findViewById<View>(R.id.btnClear).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitToast("账号已注销")
        // Both of the user's scores are gone; the row pointing at another user stays.
        assertEquals(listOf(ptr("other")), stub.rows("sky_ms").map { it["author"] })
        assertTrue(stub.rows("users").none { it["objectId"] == id })
        assertFalse(AccountStore(app).isLoggedIn)
        // After deletion the user row is gone, the login is cleared and the page closes itself.
        assertTrue(a.isFinishing)
    }

    @Test
    fun deleteAccountFailureSaysSoAndKeepsLogin() {
        // The stale token makes the stub refuse the deletion.
        login(token = "stale")
        val a = open()
        a.findViewById<View>(R.id.btnClear).performClick()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitToast("注销失败，请稍后重试")
        assertTrue(AccountStore(app).isLoggedIn)
        assertFalse(a.isFinishing)
        // The refused deletion leaves the user row in place.
        assertEquals(1, stub.rows("users").size)
    }

    private fun editNick(a: MyPageActivity, v: String) {
        a.findViewById<View>(R.id.btnEdit).performClick()
        val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        firstEdit(d.window!!.decorView)!!.setText(v)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Same depth-first search for the first EditText as in the transfer test, written with safe
     * casts.
     */
    private fun firstEdit(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g ->
        (0 until g.childCount).firstNotNullOfOrNull { firstEdit(g.getChildAt(it)) }
    }

    @Test
    fun editNicknameAfterServerAccepts() {
        val id = login(mapOf("UserName" to "旧名"))["objectId"]
        val a = open()
        assertEquals("旧名", text(a, R.id.userName))
        editNick(a, "新名")
        awaitToast("昵称已修改")
        assertEquals("新名", text(a, R.id.userName))
        assertEquals("新名", AccountStore(app).getNickName())
        // The new nickname shows on the page, in AccountStore and in the stub's user row.
        assertEquals("新名", stub.rows("users").first { it["objectId"] == id }["UserName"])
    }

    @Test
    fun editNicknameRejectedKeepsOldName() {
        login(mapOf("UserName" to "旧名"), token = "stale")
        val a = open()
        editNick(a, "新名")
        awaitToast("保存失败，请检查网络")
        assertEquals("旧名", text(a, R.id.userName))
        // With the stale token the save is refused, and neither the page nor the store changes.
        assertEquals("旧名", AccountStore(app).getNickName())
    }

    @Test
    fun updateHistoryShowsNewestContent() {
        login()
        val a = open()
        a.findViewById<View>(R.id.btnHistory).performClick()
        // With no rows in sky_update, the board shows the empty message.
        waitFor { text(a, R.id.tvBoard) == "没有更新历史！" }
        stub.seed("sky_update", mapOf("Content" to "1.0 首发"))
        stub.seed("sky_update", mapOf("Content" to "1.1 修复"))
        a.findViewById<View>(R.id.btnHistory).performClick()
        // Of two seeded entries, the one seeded later is expected on the board.
        waitFor { text(a, R.id.tvBoard) == "1.1 修复" }
    }

    @Test
    fun notifyEntriesAndLogout() {
        login()
        val a = open()
        // Each notification row is expected to start NotifyListActivity with its own type extra,
        // collected here in row order.
        val types = listOf(R.id.row_notify_follow, R.id.row_notify_official, R.id.row_notify_like, R.id.row_notify_comment).map {
            a.findViewById<View>(it).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(NotifyListActivity::class.java.name, i.component!!.className)
            i.getStringExtra(NotifyListActivity.EXTRA_TYPE)
        }
        assertEquals(listOf("follow", "official", "like", "comment"), types)
        a.findViewById<View>(R.id.btnExit).performClick()
        // Logging out clears the stored login and closes the page.
        assertFalse(AccountStore(app).isLoggedIn)
        assertTrue(a.isFinishing)
    }
}

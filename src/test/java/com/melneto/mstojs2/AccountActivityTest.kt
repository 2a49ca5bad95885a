/*
 * Robolectric tests that drive the real AccountActivity through its fields and login button. Each
 * test points EndpointManager at one local backend and logs out first. The backend is either a
 * CloudStub with seeded users or a MockWebServer returning 503. The login request finishes off the
 * main thread, so results are awaited with waitFor on isFinishing or the latest Toast.
 */
package com.melneto.mstojs2

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.Start.Companion.waitFor
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.net.EndpointManager
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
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

/** 登录页：经 CloudBase.api.login 登录进 AccountStore，回到送来的页面；密码错显示拒绝；服务端出错提示网络；空字段不发请求。 */
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun Activity.login(user: String, pwd: String) {
        findViewById<EditText>(R.id.etUser).setText(user)
        findViewById<EditText>(R.id.etPwd).setText(pwd)
        findViewById<android.view.View>(R.id.btnLogin).performClick()
    }

    /**
     * use closes the stub even when an assertion fails, and applyRemote makes the stub's address
     * the only endpoint.
     */
    private fun withStub(block: (CloudStub) -> Unit) = CloudStub().use { stub ->
        EndpointManager.applyRemote(ctx, listOf(stub.start()), null)
        block(stub)
    }

    @Test
    fun myPageSendsToLoginWhichLogsInAndReturns() = withStub { stub ->
        val me = stub.addUser("小明", "pw1", mapOf("UserName" to "明明", "email" to "m@x.test"))
        AccountStore(ctx).logout()
        val myPage = Robolectric.buildActivity(MyPageActivity::class.java).setup().get()
        val sent = shadowOf(myPage).nextStartedActivity
        assertEquals(AccountActivity::class.java.name, sent.component!!.className)
        // 送来的页面自己已关闭（见 NotifyListActivity 的注释），登录后 finish 回到它之下的页面
        assertTrue(myPage.isFinishing)
        // The login page is built from the intent MyPageActivity sent, as the system would start
        // it.
        val login = Robolectric.buildActivity(AccountActivity::class.java, sent).setup().get()
        // Spaces around the user name must not stop the login.
        login.login(" 小明 ", "pw1")
        waitFor { login.isFinishing }
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        // Success returns through finish with RESULT_OK instead of opening another page.
        assertNull(shadowOf(login).nextStartedActivity)
        val store = AccountStore(ctx)
        assertTrue(store.isLoggedIn)
        // The id and session come from the stub's login reply; the nickname and email come from
        // the extra fields the user was seeded with.
        assertEquals(me["objectId"], store.objectId)
        assertEquals(me["sessionToken"], store.sessionToken)
        assertEquals("明明", store.getNickName())
        assertEquals("m@x.test", store.email)
    }

    @Test
    fun wrongPasswordShowsTheRefusalAndEmptyFieldsSendNothing() = withStub { stub ->
        stub.addUser("amy", "pw")
        AccountStore(ctx).logout()
        val login = Robolectric.buildActivity(AccountActivity::class.java, Intent(ctx, AccountActivity::class.java)).setup().get()
        // An empty password and a spaces-only user name are both refused locally with the same
        // Toast, and neither reaches the stub.
        login.login("amy", "")
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())
        login.login("  ", "pw")
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())
        assertTrue(stub.requests.isEmpty())
        login.login("amy", "nope")
        waitFor { ShadowToast.getTextOfLatestToast().startsWith("登录失败") }
        // The text after the prefix is the server's own error message.
        assertEquals("登录失败：The username and password mismatch.", ShadowToast.getTextOfLatestToast())
        assertFalse(login.isFinishing)
        assertFalse(AccountStore(ctx).isLoggedIn)
    }

    @Test
    fun serverErrorShowsTheNetworkHintNotAWrongPassword() = MockWebServer().use { line ->
        line.enqueue(MockResponse.Builder().code(503).build())
        line.start()
        EndpointManager.applyRemote(ctx, listOf(line.url("/api").toString()), null)
        AccountStore(ctx).logout()
        val login = Robolectric.buildActivity(AccountActivity::class.java, Intent(ctx, AccountActivity::class.java)).setup().get()
        login.login("amy", "pw")
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("登录失败") == true }
        assertEquals("登录失败，请检查网络", ShadowToast.getTextOfLatestToast())
        // A 503 is reported after a single request, with no retry and no account saved.
        assertEquals(1, line.requestCount)
        assertFalse(AccountStore(ctx).isLoggedIn)
    }
}

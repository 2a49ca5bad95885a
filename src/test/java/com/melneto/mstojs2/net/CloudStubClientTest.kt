package com.melneto.mstojs2.net

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import stubs.CloudStub

/** app 的 CloudBase 客户端对着 stubs/ 的云端替身：会话、查询、字段操作、删除；请求体的 Unicode 转义。 */
@RunWith(RobolectricTestRunner::class)
class CloudStubClientTest {
    private fun <T> withStub(block: suspend (CloudStub) -> T): T = CloudStub().use { stub ->
        EndpointManager.applyRemote(ApplicationProvider.getApplicationContext(), listOf(stub.start()), null)
        runBlocking { block(stub) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun names(r: Map<String, Any?>) = (r["results"] as List<Map<String, Any?>>).map { it["name"] }

    @Test
    fun sessionsQueriesOpsAndDeletesThroughTheAppClient() = withStub { stub ->
        val api = CloudBase.api
        stub.addUser("amy", "pw")
        val me = api.login(mapOf("username" to "amy", "password" to "pw"))
        val uid = me["objectId"] as String
        val token = me["sessionToken"] as String
        val author = mapOf("__type" to "Pointer", "className" to "users", "objectId" to uid)
        for ((n, likes) in listOf("A" to listOf("u1"), "B" to listOf("u1", "u2"), "C" to listOf("u2")))
            api.insert("sky_ms", mapOf("name" to n, "author" to author, "likeList" to likes, "likes" to likes.size))
        api.insert("sky_ms", mapOf("name" to "D", "likeList" to listOf("u1")))

        val q = CloudBase.classQuery("sky_ms", mapOf("author" to author, "likeList" to "u1"), order = "-likes", limit = 1, count = true)
        val r = api.query("sky_ms", q)
        assertEquals(listOf("B"), names(r))
        assertEquals(2.0, r["count"])
        assertEquals(listOf("A"), names(api.query("sky_ms", q + ("skip" to 1))))

        val aId = ((api.query("sky_ms", CloudBase.classQuery("sky_ms", mapOf("name" to "A")))["results"] as List<*>)[0] as Map<*, *>)["objectId"] as String
        api.increment("sky_ms", aId, mapOf("likes" to mapOf("__op" to "Increment", "amount" to 2)))
        assertEquals(3.0, api.getById("sky_ms", aId, emptyMap())["likes"])
        api.delete("sky_ms", aId, mapOf("__op" to "__delete__"))
        assertEquals(listOf("B", "C", "D"), names(api.query("sky_ms", CloudBase.classQuery("sky_ms", order = "name"))))

        api.updateUser(uid, token, mapOf("UserName" to "艾米"))
        assertEquals("艾米", api.getById("users", uid, emptyMap())["UserName"])
        val refused = runCatching { api.updateUser(uid, "bad", mapOf("UserName" to "x")) }.exceptionOrNull()
        assertEquals(403, (refused as HttpException).code())
        api.deleteUser(uid, token)
        assertTrue(runCatching { api.login(mapOf("username" to "amy", "password" to "pw")) }.isFailure)
    }

    @Test
    fun notifyChatAndFollowThroughMsgApi() = withStub { stub ->
        for ((type, from) in listOf("like" to "u2", "like" to "u3", "follow" to "u2"))
            stub.seed(CloudStub.NOTIFY, mapOf("uid" to "u1", "type" to type, "fromUserId" to from, "read" to false))
        stub.seed(CloudStub.NOTIFY, mapOf("uid" to "u9", "type" to "like", "fromUserId" to "u1"))
        assertEquals(listOf("u3", "u2"), MsgApi.notifyList("u1", "like").getOrThrow().map { it.fromUserId })
        MsgApi.markRead("u1", "like").getOrThrow()
        assertEquals(listOf(true, true, false, null), stub.rows(CloudStub.NOTIFY).map { it["read"] })

        MsgApi.sendChat("u1", "u2", "", "你好").getOrThrow()
        MsgApi.sendChat("u2", "u1", "", "在").getOrThrow()
        MsgApi.sendChat("u3", "u1", "", "别的会话").getOrThrow()
        val talk = MsgApi.chatHistory("u1", "u2", 50).getOrThrow()
        assertEquals(listOf("你好", "在"), talk.map { it.content })
        assertEquals(talk[0].conversationId, talk[1].conversationId)
        MsgApi.markChatRead("u1", "u2").getOrThrow()
        assertEquals(listOf(false, true, false), stub.rows(CloudStub.CHAT).map { it["read"] })

        for ((a, b) in listOf("u1" to "u2", "u3" to "u1", "u2" to "u1")) stub.seed(CloudStub.FOLLOW, mapOf("uid" to a, "targetId" to b))
        assertEquals(1 to 2, MsgApi.followCount("u1").getOrThrow())
    }

    @Test
    fun bodiesAreSentEscapedAndReadBackAsTheSameText() = withStub { stub ->
        val text = "晴天 ♪ café 🎹 \\u4e2d <a=b>"
        val id = CloudBase.api.insert("sky_ms", mapOf("name" to text))["objectId"] as String
        val sent = stub.requests.last().body!!.utf8()
        assertTrue(sent, sent.all { it.code < 128 })
        assertTrue(sent, "\\u6674\\u5929" in sent)
        assertEquals(text, CloudBase.api.getById("sky_ms", id, emptyMap())["name"])
        assertEquals(text, stub.rows("sky_ms").single()["name"])
        // where 里的中文同样转义后送出，服务端按原文匹配
        assertEquals(listOf(text), names(CloudBase.api.query("sky_ms", CloudBase.classQuery("sky_ms", mapOf("name" to text)))))
    }
}

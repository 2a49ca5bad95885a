/*
 * Sends text with Chinese, symbols, an emoji, a literal backslash-u sequence and angle brackets
 * through CloudBase.api to a CloudStub. It checks that the raw body is pure ASCII, while reads,
 * the stored row and a where query all give back the same text. withStub points the app at the
 * stub for one block and closes it after.
 */
package com.melneto.mstojs2.net

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CloudStub

/** app 的 CloudBase 客户端对着 stubs/ 的云端替身：请求体的 Unicode 转义，服务端读回原文。 */
@RunWith(RobolectricTestRunner::class)
class UnicodeEscapingConverterFactoryTest {
    private fun <T> withStub(block: suspend (CloudStub) -> T): T = CloudStub().use { stub ->
        EndpointManager.applyRemote(ApplicationProvider.getApplicationContext(), listOf(stub.start()), null)
        runBlocking { block(stub) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun names(r: Map<String, Any?>) = (r["results"] as List<Map<String, Any?>>).map { it["name"] }

    @Test
    fun bodiesAreSentEscapedAndReadBackAsTheSameText() = withStub { stub ->
        val text = "晴天 ♪ café 🎹 \\u4e2d <a=b>"
        val id = CloudBase.api.insert("sky_ms", mapOf("name" to text))["objectId"] as String
        val sent = stub.requests.last().body!!.utf8()
        assertTrue(sent, sent.all { it.code < 128 })
        assertTrue(sent, "\\u6674\\u5929" in sent)
        // Getting the literal backslash-u back unchanged shows the backslash itself was escaped
        // rather than read as an escape.
        assertEquals(text, CloudBase.api.getById("sky_ms", id, emptyMap())["name"])
        assertEquals(text, stub.rows("sky_ms").single()["name"])
        // where 里的中文同样转义后送出，服务端按原文匹配
        assertEquals(listOf(text), names(CloudBase.api.query("sky_ms", CloudBase.classQuery("sky_ms", mapOf("name" to text)))))
    }
}

/*
 * Checks how the CloudBase.okHttp() client spreads calls over the API lines EndpointManager keeps.
 * It covers their order, when GET and POST move on, that a line which answered successfully is
 * tried first next time, and what warmUp picks. Each MockWebServer answers one fixed code with
 * body "from <code>", so an answer names its line, and closedLine gives a port with nothing
 * listening. EndpointManager keeps its lines between tests, so tearDown clears the redundant ones
 * and closes the servers.
 */
package com.melneto.mstojs2.net

import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 线路顺序与切换：几台本机服务（各回固定状态码）+ 一个关闭的端口，经 EndpointManager 自己的设置排成线路。 */
@RunWith(RobolectricTestRunner::class)
class EndpointFailoverTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val servers = mutableListOf<MockWebServer>()

    private fun server(code: Int, delaySec: Long = 0) = MockWebServer().also { s ->
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse.Builder().code(code).body("from $code").headersDelay(delaySec, TimeUnit.SECONDS).build()
        }
        s.start(); servers += s
    }
    private fun MockWebServer.line() = url("/api").toString()
    private fun closedLine(): String {
        // Port 0 takes a free port and the socket closes at once, so connecting there is refused.
        val port = ServerSocket(0, 1, InetAddress.getByName("localhost")).use { it.localPort }
        return "http://localhost:$port/api"
    }

    private fun lines(remote: List<String>, redundant: String = "") {
        EndpointManager.applyRemote(ctx, remote, null)
        EndpointManager.applyRedundant(ctx, redundant, "")
    }

    private fun call(method: String, client: OkHttpClient = CloudBase.okHttp()): String {
        val body = if (method == "POST") "{}".toRequestBody("application/json".toMediaType()) else null
        // The URL names the built-in host; the client sends it to the current line, which is how
        // the local servers receive it.
        val req = Request.Builder().url("https://primary.example/api/1.1/classes/t").method(method, body).build()
        return client.newCall(req).execute().use { "${it.code} ${it.body.string()}" }
    }

    @After fun tearDown() {
        EndpointManager.applyRedundant(ctx, "", "")
        servers.forEach { it.close() }
    }

    @Test
    fun remoteThenRedundantThenBuiltIn() {
        lines(listOf("http://a.test/api/ ", ""), "\n http://b.test/api \n")
        // Surrounding spaces are trimmed and blank entries dropped; only the first three lines are
        // checked.
        assertEquals(listOf("http://a.test/api", "http://b.test/api", "https://primary.example/api"),
            EndpointManager.apiBases().take(3))
    }

    @Test
    fun getGoesOnAfterConnectionError404And5xxAndSuccessLeadsNextTime() {
        val (s404, s500, ok) = listOf(server(404), server(503), server(200))
        lines(listOf(closedLine(), s404.line()), "${s500.line()}\n${ok.line()}")
        assertEquals("200 from 200", call("GET"))
        // The closed port, the 404 and the 503 all pass the GET on, so each server is asked once
        // before the 200 answers.
        assertEquals(listOf(1, 1, 1), listOf(s404, s500, ok).map { it.requestCount })
        assertEquals(ok.line(), EndpointManager.currentApiBase())
        assertEquals("200 from 200", call("GET"))
        // The 200 line is now current, so the second GET goes straight to it.
        assertEquals(listOf(1, 1, 2), listOf(s404, s500, ok).map { it.requestCount })
    }

    @Test
    fun postGetsTheAnswerAsItIsAndOnlyGoesOnAfterConnectionError() {
        val (s404, ok) = listOf(server(404), server(200))
        val closed = closedLine()
        lines(listOf(closed, s404.line(), ok.line()))
        // POST goes past the closed port, where nothing was sent, but returns the 404 as it is
        // instead of trying the next line.
        assertEquals("404 from 404", call("POST"))
        assertEquals(0, ok.requestCount)
        // 404 不算成功，不改顺序
        assertEquals(closed, EndpointManager.currentApiBase())
    }

    @Test
    fun postThatTimesOutIsNotSentAgainButGetGoesOn() {
        val (slow, ok) = listOf(server(200, delaySec = 3), server(200))
        lines(listOf(slow.line(), ok.line()))
        val client = CloudBase.okHttp().newBuilder().readTimeout(1, TimeUnit.SECONDS).build()
        // The 3 s header delay outruns the 1 s read timeout, so the POST throws without being sent
        // to ok, while the GET with the same client goes on to ok.
        assertThrows(SocketTimeoutException::class.java) { call("POST", client) }
        assertEquals(1, slow.requestCount)
        assertEquals(0, ok.requestCount)
        assertEquals("200 from 200", call("GET", client))
    }

    @Test
    fun warmUpMarksTheFirstLineThatAnswers() {
        val (s500, s200) = listOf(server(500), server(200))
        EndpointManager.applyRemote(ctx, listOf(closedLine(), s500.line(), s200.line()), listOf(s500.line()))
        runBlocking { EndpointManager.warmUp(ctx) }
        // warmUp stops at the first line that answers at all: the closed port is skipped, the 500
        // line becomes current, and the 200 line is never asked.
        assertEquals(s500.line(), EndpointManager.currentApiBase())
        assertEquals(0, s200.requestCount)
    }
}

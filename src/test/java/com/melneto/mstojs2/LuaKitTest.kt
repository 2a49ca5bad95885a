/*
 * Calls each LuaKit entry point and checks what it returns. JSON and parameter helpers are called
 * directly. HTTP GET, POST, SSE, download and multipart run against a local mockwebserver that
 * answers queued responses in order. Audio decoding runs on Robolectric's extractor and codec
 * shadows, playback state is read back as JSON, and cloud record calls go to the CloudStub after
 * EndpointManager points at it.
 */
package com.melneto.mstojs2

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.media.MediaFormat
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.lua.LuaKit
import com.melneto.mstojs2.net.EndpointManager
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import stubs.CloudStub

/** LuaKit 的各个调用，网络对着本机的 mockwebserver 与 stubs/ 的云端替身 */
@RunWith(RobolectricTestRunner::class)
class LuaKitTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Queues one response per body in call order: a ByteArray is sent raw, the string "nope" is
     * answered with 404, and any other string with 200. Then the server is started, the block
     * runs, and use closes the server afterwards.
     */
    private fun serve(vararg bodies: Any, block: (MockWebServer) -> Unit) = MockWebServer().use { s ->
        for (b in bodies) s.enqueue(if (b is ByteArray) MockResponse.Builder().body(okio.Buffer().write(b)).build()
            else MockResponse.Builder().code(if (b == "nope") 404 else 200).body(b as String).build())
        s.start(); block(s)
    }

    private fun MockWebServer.u(p: String) = url(p).toString()

    @Test
    fun jsonAndParams() {
        assertEquals(mapOf("a" to 1, "b" to listOf("x", null, mapOf("c" to true))), LuaKit.jsonDecode(""" {"a":1,"b":["x",null,{"c":true}]} """))
        assertNull(LuaKit.jsonDecode("  "))
        assertEquals(listOf("null", "[1]", "\"say \\\"hi\\\"\"", "{\"n\":[1,2]}"),
            listOf(null, " [1] ", "say \"hi\"", mapOf("n" to listOf(1, 2))).map { LuaKit.jsonEncode(it) })
        assertEquals(mapOf("id" to "7", "on" to "true"), LuaKit.parseParams("""{"id":7,"on":true}"""))
        assertNull(LuaKit.parseParams("not json"))
    }

    @Test
    fun httpGetPostSse() = serve("pong", "made", "nope", "event: note\ndata: 1\n\ndata: 2\n\n", "data: 1\n\ndata: 2\n\n") { s ->
        assertEquals("pong", LuaKit.httpGet(s.u("/ping"), """{" X-Key ":" v "}"""))
        assertEquals("v", s.takeRequest().headers["X-Key"])
        assertEquals("made", LuaKit.httpPost(s.u("/items"), "a=1"))
        assertEquals("a=1", s.takeRequest().body!!.utf8())
        // A 404 surfaces as an exception whose message holds the status code and the response
        // body.
        assertEquals("GET 失败 404：nope", assertThrows(Exception::class.java) { LuaKit.httpGet(s.u("/x")) }.message)
        // The first SSE stream gives note=1 and then message=2, so an event without an event line
        // is named message, and the call returns the last data, "2". On the second stream, got
        // already holds 2 entries; after the first event it holds 3, isRunning turns false, and
        // the call returns "1".
        val got = mutableListOf<String>()
        assertEquals("2", LuaKit.httpSse(s.u("/sse")) { e, d -> got += "$e=$d" })
        assertEquals(listOf("note=1", "message=2"), got)
        // isRunning 变 false 即停
        assertEquals("1", LuaKit.httpSse(s.u("/sse"), isRunning = { got.size < 3 }) { e, d -> got += "$e=$d" })
    }

    @Test
    fun downloadMultipartAndSave() {
        // 20,000 bytes cycling through every byte value, so any truncated or reordered download
        // fails the array compare.
        val data = ByteArray(20_000) { it.toByte() }
        val f = File(ctx.cacheDir, "up.txt").apply { writeText("from uri") }
        // The uri entry names its file; the base64 entry does not, and the body is expected to
        // carry filename "file_1" for it.
        val files = """[{"name":"a","uri":"${Uri.fromFile(f)}","fileName":"up.txt"},
            {"name":"b","base64":"${Base64.encodeToString("from b64".toByteArray(), Base64.NO_WRAP)}"}]"""
        serve(data, "ok") { s ->
            val pct = mutableListOf<Int>()
            val dest = File(ctx.cacheDir, "dl/sub/a.bin")
            assertEquals(dest.absolutePath, LuaKit.httpDownload(s.u("/a.bin"), dest.path) { pct += it })
            assertArrayEquals(data, dest.readBytes())
            assertEquals(100, pct.last())
            pct.clear()
            assertEquals("ok", LuaKit.httpMultipart(s.u("/up"), """{"title":"谱"}""", files, ctx) { pct += it })
            // The two file parts are expected to report exactly 50 and then 100.
            assertEquals(listOf(50, 100), pct)
            // The first recorded request is the download; it is taken off the queue so the next
            // one is the multipart upload.
            s.takeRequest()
            val body = s.takeRequest().body!!.utf8()
            for (t in listOf("name=\"title\"", "谱", "filename=\"up.txt\"", "from uri", "filename=\"file_1\"", "from b64")) assertTrue(t, t in body)
            // An entry with only a name, neither uri nor base64, must make the upload throw.
            assertThrows(Exception::class.java) { LuaKit.httpMultipart(s.u("/up"), null, """[{"name":"c"}]""") }
        }
        assertArrayEquals(data, File(LuaKit.saveBytes(ctx, "exports", "b.bin", data)).readBytes())
    }

    @Test
    fun audioDecodeToWavOnCodecStandIns() {
        val pcm = ByteArray(4000) { (it % 50).toByte() }
        // Stereo at 22,050 Hz with a duration set, registered on the extractor shadow together
        // with the pcm bytes it serves.
        val fmt = MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 2).apply { setLong(MediaFormat.KEY_DURATION, 45_000) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("MediaDataSource"), fmt, pcm)
        // Robolectric 的解码器替身：输入原样作为 PCM 输出
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(1024, 1024) { i, o -> o.put(i) })
        val pct = mutableListOf<Int>()
        // The three input bytes are not what ends up in the output: the wav must carry the
        // registered pcm.
        val wav = LuaKit.audioDecodeToWav(byteArrayOf(1, 2, 3), "a.m4a") { pct += it }
        val h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        // Little-endian WAV header fields: channels at offset 22, sample rate at 24, bits per
        // sample at 34 and data size at 40; samples start at byte 44.
        assertEquals(listOf(2, 22050, 16, pcm.size), listOf(h.getShort(22).toInt(), h.getInt(24), h.getShort(34).toInt(), h.getInt(40)))
        assertArrayEquals(pcm, wav.copyOfRange(44, wav.size))
        assertEquals(100, pct.last())
    }

    /**
     * Reduces the playback JSON to "state title".
     */
    private fun state() = JSONObject(LuaKit.playState()).let { "${it["state"]} ${it["title"]}" }

    @Test
    fun omrUrlPlaybackAndDisplayName() {
        assertEquals("https://x.example/r", LuaKit.omrUrl("https://x.example/r"))
        // An absolute URL passes through unchanged; a bare path is prefixed with the current self
        // host on port 8099.
        assertEquals("http://${EndpointManager.currentSelfHost()}:8099/omr/up", LuaKit.omrUrl("/omr/up"))
        LuaKit.playScore(ctx, "A1 A2 A3", "曲", "lua1")
        assertEquals("PLAYING 曲", state())
        LuaKit.togglePlay()
        assertEquals("PAUSED 曲", state())
        LuaKit.stopPlay()
        LuaKit.playScore(ctx, "", "空", "lua2")   // 解析不了：不播
        // Only the state is compared, because the title after an unparsed score is not checked.
        assertEquals("IDLE", state().substringBefore(' '))

        // Registers a content provider under authority lua.test whose query returns one
        // _display_name row containing a slash.
        ShadowContentResolver.registerProviderInternal("lua.test", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf("谱/曲.mid")) }
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        // The display name keeps only the text after the last slash, from the provider row for
        // content URIs and from the path for file URIs.
        assertEquals("曲.mid" to "b.wav", LuaKit.displayName(ctx, "content://lua.test/1") to LuaKit.displayName(ctx, "file:///sdcard/a/b.wav"))
    }

    @Test
    fun cloudCalls() = CloudStub().use { stub ->
        EndpointManager.applyRemote(ctx, listOf(stub.start()), null)
        // Plays start at 1; the increment of 2 makes 3, which the fetch below checks together with
        // the renamed title.
        val id = JSONObject(LuaKit.cloudInsert("Song", """{"name":"晴天","plays":1}""")).getString("objectId")
        LuaKit.cloudInsert("Song", """{"name":"雨","plays":5}""")
        LuaKit.cloudUpdate("Song", id, """{"name":"晴天2"}""")
        LuaKit.cloudIncrement("Song", id, """{"plays":{"__op":"Increment","amount":2}}""")
        assertEquals("晴天2 3", JSONObject(LuaKit.cloudGetById("Song", id)).let { "${it["name"]} ${it.getInt("plays")}" })
        // The where clause in the raw string reads as $gte. Both rows meet plays ≥ 3 (3 and 5), so
        // the count is 2, and descending order puts 雨 with 5 first.
        val q = JSONObject(LuaKit.cloudQuery("Song", """{"plays":{"${'$'}gte":3}}""", order = "-plays", count = true))
        assertEquals("2 雨", "${q.getInt("count")} ${q.getJSONArray("results").getJSONObject(0)["name"]}")
        LuaKit.cloudDelete("Song", id, """{"__op":"__delete__"}""")
        // After the delete, only the second row remains in the stub's Song table.
        assertEquals(listOf("雨"), stub.rows("Song").map { it["name"] })
    }
}

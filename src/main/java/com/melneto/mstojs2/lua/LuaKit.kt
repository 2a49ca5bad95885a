/*
 * Gives Lua scripts blocking access to Android services: content-Uri reads, multipart uploads,
 * plain HTTP and SSE streaming, downloads, audio-to-WAV decoding, score playback and CloudBase
 * table operations. Most entry points take and return JSON text, so the Lua side only handles
 * strings, maps and lists. HTTP calls go through a client rebuilt from the shared CloudBase
 * client, and cloud calls are suspend functions driven to completion by sync. Every call finishes
 * on the calling thread and reports failure by throwing, with the HTTP status code and the
 * response body in the message.
 */
package com.melneto.mstojs2.lua

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.melneto.mstojs2.audio.AndroidAudioDecoder
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.data.SaveLocation
import com.melneto.mstojs2.engine.TextScoreParser
import com.melneto.mstojs2.net.CloudBase
import com.melneto.mstojs2.net.EndpointManager
import com.melneto.mstojs2.net.FailoverInterceptor
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 暴露给 Lua 沙盒的 Android 工具集。
 * 覆盖：文件读取/上传、文件写入（SaveLocation）、HTTP/SSE、音频解码为 WAV、OMR 地址拼接、
 * 曲目播放控制、云数据库访问。
 *
 * 约定：
 *  - 网络与云数据库调用均为阻塞调用，云数据库经 runBlocking 在 IO 调度器上执行。
 */
object LuaKit {

    /**
     * One Gson instance serves request bodies, query filters and every result that is serialized
     * back to Lua.
     */
    private val gson = Gson()
    /**
     * Shared no-op callbacks act as defaults, so callers that pass no progress listener all reuse
     * the same lambda.
     */
    private val noopDownloadProgress: (Int) -> Unit = {}
    private val noopMultipartProgress: (Int) -> Unit = {}
    private val noopBytesProgress: (Int) -> Unit = {}
    /**
     * The default for httpSse: with it, the stream is read until the server closes it.
     */
    private val alwaysRunning: () -> Boolean = { true }

    /** 阻塞当前线程，在 IO 调度器上执行挂起块并返回其结果。 */
    private fun <T> sync(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

    /**
     * Cloud results of any shape are turned into JSON text here before they return to Lua.
     */
    private fun toJson(v: Any?): String = gson.toJson(v)

    /** 共享客户端的超时与连接池，但不带 FailoverInterceptor：它把任何请求改写到 API 线路上，这里的 URL 是任意站点。 */
    private fun http(): OkHttpClient = CloudBase.okHttp().newBuilder().apply { interceptors().removeAll { it is FailoverInterceptor } }.build()

    /** 基于共享客户端复制一个读超时为 readSec 秒的客户端（供 SSE 长连接）。 */
    private fun httpLongRead(readSec: Long): OkHttpClient =
        http().newBuilder()
            .readTimeout(readSec, java.util.concurrent.TimeUnit.SECONDS)
            .build()

    /** JSON 对象 → 请求头（键值去首尾空白）；null/空白 → 空请求头。 */
    private fun headersOf(json: String?): okhttp3.Headers {
        // A missing header argument gives a request with no headers instead of a JSON parse error.
        if (json.isNullOrBlank()) return okhttp3.Headers.EMPTY
        val obj = JSONObject(json)
        val pairs = buildList {
            for (k in obj.keys()) {
                val key = k.trim()
                // Values go through optString, so a numeric value like 5 is sent as the header
                // text "5".
                val value = obj.optString(k, "").trim()
                add(key)
                add(value)
            }
        }
        // Headers.headersOf takes alternating name/value varargs, which is why the list above
        // interleaves keys and values.
        return okhttp3.Headers.headersOf(*pairs.toTypedArray())
    }

    /**
     * Recursive conversion gives Lua plain nested lists and maps in place of org.json types.
     */
    private fun JSONArray.toList(): List<Any?> = (0 until length()).map { i ->
        when (val v = get(i)) {
            // JSON null becomes Kotlin null, so the Lua side sees nil instead of a sentinel
            // object.
            JSONObject.NULL -> null
            is JSONObject -> v.toMap()
            is JSONArray -> v.toList()
            else -> v
        }
    }

    /**
     * Same recursion as JSONArray.toList, so objects and arrays can nest to any depth.
     */
    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { k ->
            when (val v = get(k)) {
                JSONObject.NULL -> null
                is JSONObject -> v.toMap()
                is JSONArray -> v.toList()
                else -> v
            }
        }

    // ---------- JSON 编解码（与 map/list 互转） ----------
    /** 对象/数组 JSON 字符串 → Map/List；空白串 → null。 */
    fun jsonDecode(json: String): Any? =
        if (json.isBlank()) null else {
            val t = json.trim()
            // Only a leading '[' selects array parsing; any other text is parsed as an object and
            // throws if it is not one.
            if (t.startsWith("[")) JSONArray(t).toList() else JSONObject(t).toMap()
        }

    /** 值 → JSON 字符串；已是对象/数组 JSON 的字符串去空白后原样返回，其他字符串加引号转义。 */
    fun jsonEncode(value: Any?): String = if (value == null) "null" else if (value is String) { if (isJson(value)) value.trim() else JSONObject.quote(value) } else gson.toJson(value)

    /**
     * A check on the first and last characters only; the content between them is not validated.
     */
    private fun isJson(s: String): Boolean {
        val t = s.trim(); return (t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"))
    }

    // ---------- 输入：文件读/上传 ----------
    /** 读取 Uri 内容为字节。 */
    fun readBytes(ctx: Context, uriStr: String): ByteArray {
        val uri = Uri.parse(uriStr)
        // openInputStream may return null, which is turned into an IllegalArgumentException that
        // names the Uri.
        return ctx.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            // Copies in 32 KB chunks until read returns -1, holding the whole content in memory.
            val buf = ByteArray(32 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: throw IllegalArgumentException("无法打开：$uriStr")
    }

    /** 原生 multipart 上传。
     *  filesJson: [{"name":"file","uri":"content://...","fileName":"a.jpg","contentType":"image/jpeg"}]
     *          或 [{"...","base64":"..."}]。
     *  返回响应体字符串。 */
    fun httpMultipart(
        url: String,
        fieldsJson: String? = null,
        filesJson: String,
        ctx: Context? = null,
        onProgress: (Int) -> Unit = noopMultipartProgress,
    ): String? {
        // A random boundary is very unlikely to occur inside the file bytes.
        val boundary = java.util.UUID.randomUUID().toString()
        val body = MultipartBody.Builder(boundary).setType(MultipartBody.FORM)
        if (!fieldsJson.isNullOrBlank()) {
            val f = JSONObject(fieldsJson)
            // Form fields are sent as text through optString, so nested objects arrive as their
            // JSON text.
            for (k in f.keys()) body.addFormDataPart(k, f.optString(k, ""))
        }
        val files = JSONArray(filesJson)
        for (i in 0 until files.length()) {
            val o = files.getJSONObject(i)
            val name = o.optString("name", "file")
            val fileName = o.optString("fileName", "file_$i")
            val ct = o.optString("contentType", "application/octet-stream")
            val bytes = when {
                // If an entry has both "uri" and "base64", the "uri" branch wins.
                o.has("uri") -> {
                    // Only entries that use "uri" need a Context; base64-only uploads work without
                    // one.
                    ctx ?: throw Exception("files[$i] 使用 uri 但未提供 ctx")
                    readBytes(ctx, o.getString("uri"))
                }
                o.has("base64") -> Base64.decode(o.getString("base64"), Base64.DEFAULT)
                else -> throw Exception("files[$i] 缺少 uri 或 base64")
            }
            body.addFormDataPart(name, fileName, bytes.toRequestBody(ct.toMediaTypeOrNull()))
            // Progress counts files prepared, not bytes sent: with 3 files it reports 33, 66, 100
            // before the request is executed.
            onProgress((i + 1) * 100 / files.length())
        }
        val req = Request.Builder().url(url).post(body.build()).build()
        // execute blocks until the whole response arrives, and use closes the response on every
        // path.
        http().newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            if (!r.isSuccessful) throw Exception("上传失败 ${r.code}：$text")
            return text
        }
    }

    // ---------- 输出：文件写入（统一走 SaveLocation） ----------
    /** 写入 subDir/fileName，返回 SaveLocation 写入结果的字符串形式。 */
    fun saveBytes(ctx: Context, subDir: String, fileName: String, data: ByteArray): String =
        SaveLocation.writeBytes(ctx, subDir, fileName, data).toString()

    // ---------- 网络：通用 HTTP / SSE ----------
    fun httpGet(url: String, headersJson: String? = null): String {
        // The same headers pass through for every request; only GET is used, with no body.
        val req = Request.Builder().url(url).headers(headersOf(headersJson)).get().build()
        http().newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            if (!r.isSuccessful) throw Exception("GET 失败 ${r.code}：$text")
            return text
        }
    }

    fun httpPost(url: String, body: String, contentType: String = "application/json", headersJson: String? = null): String {
        // An unknown content type makes toMediaTypeOrNull return null, and the body is then sent
        // without a Content-Type.
        val req = Request.Builder().url(url).headers(headersOf(headersJson)).post(body.toRequestBody(contentType.toMediaTypeOrNull())).build()
        http().newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            if (!r.isSuccessful) throw Exception("POST 失败 ${r.code}：$text")
            return text
        }
    }

    /** 二进制下载，返回字节；已知长度时回调 0..100 的进度。 */
    fun httpGetBytes(url: String, onProgress: (Int) -> Unit = noopBytesProgress): ByteArray {
        val req = Request.Builder().url(url).get().build()
        http().newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw Exception("下载失败 ${r.code}")
            val body = r.body ?: throw Exception("响应体为空")
            // contentLength is -1 when the server sends no length, and progress is then never
            // reported.
            val total = body.contentLength()
            val out = ByteArrayOutputStream()
            body.byteStream().use { ins ->
                val buf = ByteArray(8192)
                var read = 0L
                while (true) {
                    val n = ins.read(buf); if (n == -1) break
                    out.write(buf, 0, n); read += n
                    // Example: 4096 of 8192 bytes read gives 50. The coerceIn keeps the value
                    // within 0..100 even if more bytes arrive than were announced.
                    if (total > 0) onProgress(((read * 100) / total).toInt().coerceIn(0, 100))
                }
            }
            return out.toByteArray()
        }
    }

    /** 下载二进制并写入 destPath（自动创建父目录），返回绝对路径。 */
    fun httpDownload(
        url: String,
        destPath: String,
        onProgress: (Int) -> Unit = noopDownloadProgress,
    ): String {
        // The whole file is buffered in memory first and then written in one pass, and the
        // caller's progress callback is passed through unchanged.
        val bytes = httpGetBytes(url, onProgress)
        val dest = File(destPath)
        // mkdirs returns false if the directory already exists; the write below fails only if the
        // path still cannot be created.
        dest.parentFile?.mkdirs()
        dest.outputStream().use { it.write(bytes) }
        return dest.absolutePath
    }

    /** SSE：逐行解析 event/data 并回调；空行把事件名重置为 message。返回最后一条 data。 */
    fun httpSse(
        url: String,
        headersJson: String? = null,
        isRunning: () -> Boolean = alwaysRunning,
        readSec: Long = 600,
        onEvent: (event: String, data: String) -> Unit,
    ): String? {
        // The long read timeout lets the stream wait up to readSec seconds between lines before
        // the read fails.
        val client = httpLongRead(readSec)
        val headers = headersOf(headersJson).newBuilder()
            .add("Accept", "text/event-stream")
            .add("Cache-Control", "no-cache")
            .build()
        // Accept and Cache-Control are added after any caller headers, so they exist even when
        // headersJson is null.
        val req = Request.Builder().url(url).headers(headers).get().build()
        var last: String? = null
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("SSE 连接失败 ${resp.code}")
            // A missing body ends the call with null and no events.
            val body = resp.body ?: return null
            body.byteStream().bufferedReader(Charsets.UTF_8).use { reader ->
                var event = "message"
                while (true) {
                    val line = reader.readLine() ?: break
                    // isRunning is checked only after a line arrives, so a stop request takes
                    // effect when the next line is read.
                    if (!isRunning()) break
                    when {
                        // "event: progress" sets the name to "progress" for the data lines that
                        // follow.
                        line.startsWith("event:") -> event = line.substring(6).trim()
                        // Each data line fires its own callback; multi-line data is not joined.
                        // Lines starting with ':' and other fields are ignored.
                        line.startsWith("data:") -> { last = line.substring(5).trim(); onEvent(event, last!!) }
                        // A blank line ends an event, so later data without an event line is
                        // reported as "message".
                        line.isEmpty() -> event = "message"
                    }
                }
            }
        }
        return last
    }

    // ---------- 媒体：音频解码为 WAV ----------
    fun audioBase(): String = "http://${EndpointManager.AUDIO_MIDI_HOST}:${EndpointManager.AUDIO_MIDI_PORT}"

    /** 音频字节 → AndroidAudioDecoder 解码为 WAV。 */
    fun audioDecodeToWav(bytes: ByteArray, fileName: String?, onProgress: (Int) -> Unit) =
        AndroidAudioDecoder.decodeToWav(bytes, fileName, onProgress = onProgress)

    // ---------- OMR：拼接绝对 URL ----------
    fun omrUrl(pathOrUrl: String): String =
        if (pathOrUrl.startsWith("http")) pathOrUrl
        else java.net.URL("http", EndpointManager.OMR_HOST, EndpointManager.OMR_PORT, pathOrUrl).toString()

    // ---------- 播放：委托 PlayerController ----------
    fun playScore(ctx: Context, scoreText: String, title: String, trackId: String) {
        // Any parse failure, Errors included, becomes null, so a bad score is logged and playback
        // is skipped instead of throwing into Lua.
        val score = try { TextScoreParser.parse(scoreText) } catch (e: Throwable) { null }
        if (score == null) { Log.e("MSTOJS_LUA", "playScore parse failed (empty/invalid score)"); return }
        // Playback starts at position 0; the remaining arguments are passed as fixed empty values.
        PlayerController.play(ctx, score, title, trackId, 0, null, null, "", "")
    }
    fun pausePlay() = PlayerController.pause()
    fun resumePlay() = PlayerController.resume()
    fun togglePlay() = PlayerController.togglePauseResume()
    fun stopPlay() = PlayerController.stop()
    /**
     * Returns a snapshot of the player, with the state enum as its name string.
     */
    fun playState(): String = JSONObject().apply {
        put("state", PlayerController.currentState().name)
        put("title", PlayerController.currentTitle())
        put("trackId", PlayerController.currentTrackId())
        put("elapsed", PlayerController.currentElapsed())
        put("total", PlayerController.currentTotal())
    }.toString()

    // ---------- 参数解析：JSON 对象 → 字符串 Map；空或非法 → null ----------
    fun parseParams(json: String?): Map<String, String>? {
        if (json.isNullOrBlank()) return null
        // Malformed JSON gives null, the same as empty input; every value is flattened to a
        // string.
        return try { JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.optString(it, "") } } } catch (e: Exception) { null }
    }

    // ---------- 云数据库：复用 CloudBase，Lua 直调 ----------
    fun cloudQuery(t: String, whereJson: String? = null, order: String? = null, limit: Int = 20, skip: Int = 0, count: Boolean = false, include: String? = null): String {
        // Gson reads numbers into untyped maps as Double, so {"n":1} reaches the query as 1.0.
        // Input that is not an object becomes an empty filter.
        val w: Map<String, Any?> = if (whereJson.isNullOrBlank()) emptyMap() else (gson.fromJson(whereJson, Map::class.java) as? Map<*, *>)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
        val q = CloudBase.classQuery(t, w, order, limit, skip, count, include)
        // The filter, order, limit, skip, count and include are built into query parameters first,
        // then the call blocks until CloudBase answers.
        return toJson(sync { CloudBase.api.query(t, q) })
    }
    fun cloudGetById(t: String, id: String, include: String? = null): String = toJson(sync { CloudBase.getObject(t, id, include) })
    fun cloudInsert(t: String, bodyJson: String): String {
        // A body of "null" makes fromJson return null, which is sent as an empty map instead of
        // failing.
        val d = gson.fromJson(bodyJson, Map::class.java)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
        return toJson(sync { CloudBase.api.insert(t, d) })
    }
    fun cloudUpdate(t: String, id: String, bodyJson: String): String {
        val d = gson.fromJson(bodyJson, Map::class.java)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
        return toJson(sync { CloudBase.api.update(t, id, d) })
    }
    fun cloudDelete(t: String, id: String, bodyJson: String? = null): String {
        // The optional body is passed to delete as extra conditions; blank input sends an empty
        // map.
        val w = if (bodyJson.isNullOrBlank()) emptyMap() else (gson.fromJson(bodyJson, Map::class.java)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap())
        return toJson(sync { CloudBase.api.delete(t, id, w) })
    }
    fun cloudIncrement(t: String, id: String, bodyJson: String): String {
        // The parsed map is handed to CloudBase.api.increment as given; numbers arrive as Double,
        // as with the other Gson-parsed bodies.
        val o = gson.fromJson(bodyJson, Map::class.java)?.entries?.associate { it.key.toString() to it.value } ?: emptyMap()
        return toJson(sync { CloudBase.api.increment(t, id, o) })
    }

    /** Uri → 显示名（ContentResolver，取不到时用路径末段），只保留最后一个 '/' 之后的部分。 */
    fun displayName(ctx: Context, uriStr: String): String {
        val uri = Uri.parse(uriStr)
        var name: String? = null
        // query can return null for unsupported Uris; the name then falls back to the last path
        // segment and finally to "file".
        ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && c.moveToFirst()) name = c.getString(idx)
        }
        // A name such as "a/b.jpg" is cut to "b.jpg", so the result is always a single name.
        return (name ?: uri.lastPathSegment ?: "file").substringAfterLast('/')
    }
}

// 本文件是 CloudBase.Api（net/CloudBase.kt）背后那台 REST 后端的本地替身：
// 用户与会话（1.1/login、1.1/users、X-LC-Session）、内存里的数据表（1.1/classes，where/order/limit/skip/count/include，
// 字段操作与 __delete__）、重置密码请求、关注计数（follow/count）、通知与私聊（msg/*）。
// 跑在 okhttp 的 mockwebserver3 上，路径在 /api/ 之下（EndpointManager.rebaseApi 就是这样拼的）。
// 每个回答都由收到的请求和 seed 进来的数据算出。app 经自己的设置指向它：
//   EndpointManager.applyRemote(ctx, listOf(stub.start()), null)
package stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl

class CloudStub : AutoCloseable {

    companion object {
        const val USERS = "users"
        const val NOTIFY = "msg_notify"   // 行：uid、type、read、fromUserId、targetType、targetId、content …
        const val CHAT = "msg_chat"       // 行：fromUserId、toUserId、conversationId、content、read
        const val FOLLOW = "msg_follow"   // 行：uid 关注了 targetId
    }

    private val gson = Gson()
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type
    private val server = MockWebServer()
    private val tables = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()
    private val passwords = mutableMapOf<String, String>()  // 用户 objectId → 密码
    private val sessions = mutableMapOf<String, String>()   // sessionToken → 用户 objectId
    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    private var lastMs = 0L

    /** 收到的重置密码邮箱（仅限有此邮箱的用户） */
    val resetRequests: MutableList<String> = CopyOnWriteArrayList()
    /** 收到的每个请求（方法、路径、原样的请求体） */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** 启动并返回 API 线路，形如 http://localhost:port/api */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                synchronized(this@CloudStub) { requests += request; route(request) }
        }
        server.start()
        return server.url("/api").toString()
    }

    override fun close() = server.close()

    /** 往某表放一行；objectId/createdAt/updatedAt 未给则生成 */
    @Synchronized
    fun seed(className: String, row: Map<String, Any?>): Map<String, Any?> = insertRow(className, norm(row)).toMap()

    /** 注册一个用户，返回其资料与 sessionToken */
    @Synchronized
    fun addUser(username: String, password: String, fields: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val row = insertRow(USERS, norm(fields) + ("username" to username))
        val id = row["objectId"] as String
        passwords[id] = password
        val token = newId() + newId()
        sessions[token] = id
        return row + ("sessionToken" to token)
    }

    /** 某表当前的全部行（副本） */
    @Synchronized
    fun rows(className: String): List<Map<String, Any?>> = table(className).map { it.toMap() }

    // ── 路由 ──
    private class Fail(val http: Int, val code: Int, msg: String) : Exception(msg)
    private fun fail(http: Int, code: Int, msg: String): Nothing = throw Fail(http, code, msg)

    private fun route(r: RecordedRequest): MockResponse = try {
        val s = r.url.pathSegments.filter { it.isNotEmpty() }
        if (s.firstOrNull() != "api") fail(404, 404, "Not found")
        val p = s.drop(1)
        val path = p.joinToString("/")
        val m = r.method
        val body = { parse(r.body?.utf8()) }
        val q = { k: String -> r.url.queryParameter(k) }
        when {
            m == "POST" && path == "1.1/login" -> ok(login(body()))
            p.size == 3 && path.startsWith("1.1/users/") -> user(m, p[2], r.headers["X-LC-Session"], body)
            p.size == 3 && path.startsWith("1.1/classes/") && m == "GET" -> ok(query(p[2], r.url))
            p.size == 3 && path.startsWith("1.1/classes/") && m == "POST" ->
                ok(insertRow(p[2], body()).filterKeys { it == "objectId" || it == "createdAt" }, 201)
            p.size == 4 && path.startsWith("1.1/classes/") -> obj(m, p[2], p[3], q("include"), body)
            m == "POST" && path == "1.1/requestPasswordReset" -> ok(reset(body()))
            path.startsWith("follow/") || path.startsWith("msg/") -> ok(msg(m, path, q, body))
            else -> fail(404, 404, "Not found: $m /${s.joinToString("/")}")
        }
    } catch (f: Fail) {
        ok(mapOf("code" to f.code, "error" to f.message), f.http)
    } catch (e: RuntimeException) {
        ok(mapOf("code" to 107, "error" to "Malformed request: ${e.message}"), 400)
    }

    private fun ok(obj: Any?, code: Int = 200): MockResponse = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json; charset=utf-8").body(gson.toJson(obj)).build()

    // ── 用户与会话 ──
    private fun login(b: Map<String, Any?>): Map<String, Any?> {
        val u = table(USERS).firstOrNull { it["username"] == b["username"] } ?: fail(400, 211, "Could not find user.")
        val id = u["objectId"] as String
        if (passwords[id] != b["password"]) fail(400, 210, "The username and password mismatch.")
        return u + ("sessionToken" to tokenOf(id))
    }

    private fun tokenOf(id: String) = sessions.entries.first { it.value == id }.key

    private fun user(m: String, id: String, session: String?, body: () -> Map<String, Any?>): MockResponse {
        val u = find(USERS, id) ?: fail(404, 211, "Could not find user.")
        // Every method here, GET included, needs the user's own session token or gets 403 with
        // code 206; the REST API this copies lets GET users/<id> through without a session.
        if (session == null || sessions[session] != id) fail(403, 206, "The user cannot be altered by a client without the session.")
        if (m == "DELETE") { remove(USERS, u); return ok(emptyMap<String, Any?>()) }
        return ok(update(u, body()))
    }

    private fun reset(b: Map<String, Any?>): Map<String, Any?> {
        val email = b["email"] as? String
        if (email.isNullOrBlank() || table(USERS).none { it["email"] == email }) fail(400, 205, "No user found with email $email.")
        resetRequests += email
        return emptyMap()
    }

    // ── 数据表 ──
    private fun table(t: String) = tables.getOrPut(t) { mutableListOf() }
    private fun find(t: String, id: String) = table(t).firstOrNull { it["objectId"] == id }

    private fun remove(t: String, row: Map<String, Any?>) {
        table(t).removeIf { it === row }
        if (t == USERS) (row["objectId"] as String).let { id -> passwords.remove(id); sessions.values.removeAll { it == id } }
    }

    private fun insertRow(t: String, data: Map<String, Any?>): MutableMap<String, Any?> {
        val now = now()
        val row = linkedMapOf<String, Any?>("objectId" to newId(), "createdAt" to now, "updatedAt" to now)
        applyOps(row, data)
        table(t) += row
        return row
    }

    private fun update(row: MutableMap<String, Any?>, b: Map<String, Any?>): Map<String, Any?> {
        applyOps(row, b)
        row["updatedAt"] = now()
        return b.keys.associateWith { row[it] } + mapOf("objectId" to row["objectId"], "updatedAt" to row["updatedAt"])
    }

    private fun obj(m: String, t: String, id: String, include: String?, body: () -> Map<String, Any?>): MockResponse {
        val row = find(t, id) ?: fail(404, 101, "Object not found.")
        if (m == "GET") return ok(withIncludes(row, include))
        // A DELETE request has no body, so it falls through to update with an empty map and only
        // updatedAt changes. Unlike the REST API, where DELETE removes the object, only a body of
        // {"__op":"__delete__"} deletes here.
        val b = body()
        // 整个请求体为 {"__op":"__delete__"} 即删除这一行
        if (b["__op"] == "__delete__") { remove(t, row); return ok(emptyMap<String, Any?>()) }
        return ok(update(row, b))
    }

    private fun query(t: String, url: HttpUrl): Map<String, Any?> {
        val where = parse(url.queryParameter("where"))
        val hit = table(t).filter { matches(it, where) }
        val sorted = url.queryParameter("order")?.let { hit.sortedWith(orderBy(it)) } ?: hit
        val skip = url.queryParameter("skip")?.toInt() ?: 0
        val limit = url.queryParameter("limit")?.toInt() ?: 100
        val res = linkedMapOf<String, Any?>("results" to sorted.drop(skip).take(limit).map { withIncludes(it, url.queryParameter("include")) })
        if (url.queryParameter("count") in setOf("1", "true")) res["count"] = hit.size
        return res
    }

    // include=a,b：把指针字段换成所指的整行
    private fun withIncludes(row: Map<String, Any?>, include: String?): Map<String, Any?> {
        if (include.isNullOrBlank()) return row
        val out = row.toMutableMap()
        for (k in include.split(',').map { it.trim() }) {
            val ptr = out[k] as? Map<*, *> ?: continue
            if (ptr["__type"] != "Pointer") continue
            val cls = ptr["className"] as String
            find(cls, ptr["objectId"] as String)?.let { out[k] = it + mapOf("__type" to "Object", "className" to cls) }
        }
        return out
    }

    // ── 关注、通知、私聊 ──
    private fun msg(m: String, path: String, q: (String) -> String?, body: () -> Map<String, Any?>): Map<String, Any?> {
        val limit = q("limit")?.toInt()
        return when ("$m $path") {
            "GET follow/count" -> mapOf(
                "following" to table(FOLLOW).count { it["uid"] == q("uid") },
                "followers" to table(FOLLOW).count { it["targetId"] == q("uid") })
            "GET msg/notify/list" -> {
                val mine = table(NOTIFY).filter { it["uid"] == q("uid") && it["type"] == q("type") && after(it, q("since")) }
                    .sortedByDescending { it["createdAt"].toString() }
                mapOf("results" to mine.drop(q("skip")?.toInt() ?: 0).take(limit ?: 20), "count" to mine.size)
            }
            "POST msg/notify/read" -> body().let { b ->
                markRead(table(NOTIFY).filter { it["uid"] == need(b, "uid") && (b["type"] == null || it["type"] == b["type"]) })
            }
            "GET msg/chat/history" -> {
                val (a, p) = q("userId") to q("peerId")
                mapOf("results" to table(CHAT).filter {
                    (it["fromUserId"] == a && it["toUserId"] == p) || (it["fromUserId"] == p && it["toUserId"] == a)
                }.sortedBy { it["createdAt"].toString() }.takeLast(limit ?: 50))
            }
            "POST msg/chat/send" -> body().let { b ->
                val (from, to) = need(b, "fromUserId") to need(b, "toUserId")
                val conv = (b["conversationId"] as? String)?.takeIf { it.isNotBlank() } ?: if (from <= to) "${from}_$to" else "${to}_$from"
                insertRow(CHAT, b + mapOf("conversationId" to conv, "read" to false)).toMap()
            }
            "POST msg/chat/read" -> body().let { b ->
                markRead(table(CHAT).filter { it["toUserId"] == need(b, "userId") && it["fromUserId"] == need(b, "peerId") })
            }
            else -> fail(404, 404, "Not found: $m /api/$path")
        }
    }

    private fun need(b: Map<String, Any?>, k: String): String =
        (b[k] as? String)?.takeIf { it.isNotBlank() } ?: fail(400, 107, "$k is required.")

    private fun after(row: Map<String, Any?>, since: String?) = since.isNullOrBlank() || row["createdAt"].toString() > since

    private fun markRead(rows: List<MutableMap<String, Any?>>): Map<String, Any?> {
        val unread = rows.filter { it["read"] != true }
        val now = now()
        unread.forEach { it["read"] = true; it["updatedAt"] = now }
        return mapOf("updated" to unread.size)
    }

    // ── 工具 ──
    private fun parse(s: String?): Map<String, Any?> = if (s.isNullOrBlank()) emptyMap() else gson.fromJson(s, mapType)
    private fun norm(m: Map<String, Any?>): Map<String, Any?> = parse(gson.toJson(m))  // 数字统一成 Double，与线上收到的一致
    private fun newId() = UUID.randomUUID().toString().replace("-", "").take(24)

    // 严格递增的毫秒时间，保证按 createdAt 排序与插入顺序一致
    private fun now(): String {
        lastMs = maxOf(System.currentTimeMillis(), lastMs + 1)
        return iso.format(Date(lastMs))
    }
}

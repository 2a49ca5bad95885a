/*
 * Chooses base URLs for three services by merging remote line lists saved in SharedPreferences
 * with a built-in seed table, then normalizing and deduplicating them and moving a remembered
 * successful endpoint to the front. Callers read the head of each ordered list through the current
 * accessors, and a mark call stores a winner so the next order() call promotes it. Until init,
 * applyRemote, applyRedundant or warmUp sets the preferences, sp stays null, so no remote list or
 * sticky value is read and only normalized seeds come back. warmUp probes candidates on the IO
 * dispatcher and records the first reachable one per service.
 */
package com.melneto.mstojs2.net

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 多线路端点统一管理（API / 静态站 / 自建服务），远端下发线路 + 内置种子合并排序，
 * 并记住最近一次成功的端点（粘性）。未 [init] 前只使用内置种子。
 */
object EndpointManager {

    enum class Service { API, STATIC, SELF }

    private const val SP_NAME = "endpoints"
    private const val API_SEG = "api"

    private const val K_API_ORDER = "api_order"
    private const val K_SELF_ORDER = "self_order"
    private const val K_STATIC_ORDER = "static_order"
    private const val K_REMOTE_API = "remote_api"
    private const val K_REMOTE_API_REDUNDANT = "remote_api_redundant"
    private const val K_REMOTE_STATIC = "remote_static"
    private const val K_REMOTE_STATIC_REDUNDANT = "remote_static_redundant"

    const val OMR_PORT = 8099
    const val AUDIO_MIDI_PORT = 8088

    private var sp: SharedPreferences? = null

    // —— 种子表（远端线路为空时兜底）——
    private val TABLE: Map<Service, List<String>> = mapOf(
        Service.API to listOf(
            "https://primary.example/api",
            "https://cloud-api.example/api/",
            "https://mirror.primary.example/api/"
        ),
        Service.STATIC to listOf(
            "https://primary.example",
            "https://cloud-site.example",
            "https://mirror.primary.example"
        ),
        Service.SELF to listOf("nas.primary.example", "self-host.example")
    )

    private fun normUrl(u: String) = u.trim().trimEnd('/')

    // 偏好里按行保存的线路列表，去掉空行。
    private fun readRemoteList(key: String): List<String> {
        return sp?.getString(key, null)
            ?.lineSequence()
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toList()
            ?: emptyList()
    }

    // 端点若不在列表首位，则把它记入 SharedPreferences，下次排序时提到首位。
    private fun markSuccess(value: String, keyOrder: String, current: List<String>) {
        // The value is stored as given and normalized only when order() reads it, and it is
        // promoted only if it is in the merged list.
        if (current.firstOrNull() != value) sp?.edit()?.putString(keyOrder, value)?.apply()
    }

    // ── 探测：只要拿到任意 HTTP 状态码就算通；连接异常 = false ────────────
    private fun probe(url: String): Boolean = runCatching {
        // Any exception here, including a malformed URL, makes the probe return false, and each
        // probe can wait up to about 8 seconds in total across the connect and read timeouts.
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        c.connectTimeout = 4_000
        c.readTimeout = 4_000
        c.setRequestProperty("User-Agent", "mstojs-endpoint-probe")
        // 任何 HTTP 状态码（含 4xx/5xx）都算"网络通"——只要不超时/拒绝
        try { c.responseCode } finally { c.disconnect() }
        true
    }.getOrElse { false }

    fun init(ctx: Context) {
        // Calling this more than once is harmless, and the application context is used so the
        // stored preferences do not hold a shorter-lived context.
        if (sp == null) sp = ctx.applicationContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
    }

    /**
     * These are recomputed on every read and both resolve to the same self-hosted host.
     */
    val AUDIO_MIDI_HOST: String get() = currentSelfHost()
    val OMR_HOST: String get() = currentSelfHost()

    /**
     * first() relies on order() returning a non-empty list, which holds because each seed list in
     * TABLE has entries and order() falls back to it.
     */
    fun currentApiBase(): String = apiBases().first()

    /** 当前 API 端点去掉末尾 `/api` 后的根地址。 */
    fun currentApiHost(): String = currentApiBase().trimEnd('/').removeSuffix("/api")

    fun currentSelfHost(): String = selfHosts().first()
    fun currentStaticHost(): String = staticHosts().first()

    fun markApiSuccess(base: String) = markSuccess(base, K_API_ORDER, apiBases())
    fun markSelfSuccess(host: String) = markSuccess(host, K_SELF_ORDER, selfHosts())
    fun markStaticSuccess(host: String) = markSuccess(host, K_STATIC_ORDER, staticHosts())

    /** 把 path 拼到当前静态站根上。 */
    fun staticUrl(path: String): String = "${currentStaticHost().trimEnd('/')}/${path.trimStart('/')}"

    /**
     * 把请求 URL 重写到指定 apiBase 上，保留 /api 之后的 encodedPath 和 query。
     * targetBase 无法解析时原样返回。
     */
    fun rebaseApi(url: HttpUrl, targetBase: String): HttpUrl {
        // Only the target's scheme, host and port survive, because its path is replaced below.
        val targetHttpUrl = targetBase.toHttpUrlOrNull() ?: return url

        val encoded = url.encodedPath
        // For example, "/api/v1/song?id=3" gives "v1/song", and a path without the prefix such as
        // "/v1/song" gives the same result, so both become "/api/v1/song?id=3" on the target.
        val rest = when {
            encoded.startsWith("/api/") -> encoded.removePrefix("/api/")
            encoded == "/api" -> ""
            else -> encoded.removePrefix("/")
        }

        return targetHttpUrl.newBuilder()
            .encodedPath("/api/$rest")
            .apply { url.encodedQuery?.let { encodedQuery(it) } }
            .build()
    }

    // ── 远端覆写入口 ──────────────────────────────────────────

    fun applyRemote(ctx: Context, api: List<String>?, siteUrls: List<String>?) {
        init(ctx)
        // If the preferences are still unavailable, nothing is written.
        val editor = sp?.edit() ?: return
        // 列表拼成换行字符串持久化，读取时再按行拆分
        val apiStr = api?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString("\n") ?: ""
        val staticStr = siteUrls?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString("\n") ?: ""

        editor.putString(K_REMOTE_API, apiStr)
        editor.putString(K_REMOTE_STATIC, staticStr)
        editor.apply()
    }

    /** 写入冗余线路（按行分隔的文本，去掉首尾空白和空行）。 */
    @Throws(IOException::class)
    fun applyRedundant(ctx: Context, api: String?, site: String?) {
        init(ctx)
        val editor = sp?.edit() ?: return
        val apiStr = api?.lineSequence()?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString("\n") ?: ""
        val staticStr = site?.lineSequence()?.map { it.trim() }?.filter { it.isNotEmpty() }?.joinToString("\n") ?: ""

        editor.putString(K_REMOTE_API_REDUNDANT, apiStr)
        editor.putString(K_REMOTE_STATIC_REDUNDANT, staticStr)
        editor.apply()
    }

    /**
     * Every Service has a TABLE entry, so the !! holds; the primary remote list comes before the
     * redundant one because of the vararg order.
     */
    fun apiBases(): List<String> = order(TABLE[Service.API]!!, K_API_ORDER, K_REMOTE_API, K_REMOTE_API_REDUNDANT)

    fun staticHosts(): List<String> = order(TABLE[Service.STATIC]!!, K_STATIC_ORDER, K_REMOTE_STATIC, K_REMOTE_STATIC_REDUNDANT)

    /**
     * Self hosts take no remote keys, so only the seeds and a sticky host apply.
     */
    fun selfHosts(): List<String> = order(TABLE[Service.SELF]!!, K_SELF_ORDER)

    fun siteBase(): String = currentStaticHost()

    /**
     * 远端下发线路在前、内置种子在后，规范化并去重；
     * 记忆过的成功端点若在列表中则提到首位。
     */
    private fun order(builtin: List<String>, keyOrder: String, vararg keyRemote: String): List<String> {
        val remote = keyRemote.flatMap { readRemoteList(it) }.map { normUrl(it) }
        val builtinNorm = builtin.map { normUrl(it) }
        val merged = (remote + builtinNorm).distinct().filter { it.isNotBlank() }
        // This fallback returns the raw seeds, without normalization.
        if (merged.isEmpty()) return builtin

        val sticky = normUrl(sp?.getString(keyOrder, null)?.trim() ?: "")
        if (sticky.isEmpty() || sticky !in merged) return merged
        return listOf(sticky) + merged.filter { it != sticky }
    }

    /**
     * 依次探测 API / 静态站 / 自建服务，把每类第一个可用的端点记入偏好。
     * 在 IO 线程执行。
     */
    suspend fun warmUp(ctx: Context) {
        withContext(Dispatchers.IO) {
            init(ctx)
            // Probes run one at a time and stop at the first success; a sticky base that is
            // already first is not rewritten.
            apiBases().firstOrNull { probe(it) }?.let(::markApiSuccess)
            staticHosts().firstOrNull { probe(it) }?.let(::markStaticSuccess)
            selfHosts().firstOrNull { probeSelf(it) }?.let(::markSelfSuccess)
        }
    }

    /**
     * 探测自建服务：http / https 各试 OMR 与音频两个端口的 /health，任一通就算通。
     */
    private fun probeSelf(host: String): Boolean {
        // This builds four URLs, http and https on 8099 and 8088, and any() stops at the first one
        // that answers.
        val candidates = listOf("http", "https").flatMap { scheme ->
            listOf(OMR_PORT, AUDIO_MIDI_PORT).map { port -> "$scheme://$host:$port/health" }
        }
        return candidates.any { probe(it) }
    }
}

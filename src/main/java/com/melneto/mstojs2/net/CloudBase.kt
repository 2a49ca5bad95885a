package com.melneto.mstojs2.net

import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * CloudBase REST 客户端，走 Retrofit + OkHttp。
 *
 * 设计要点：
 * - EndpointManager 只管"哪个 base 现在用"。
 * - base 自带 trailing slash（Retrofit 要求），方法路径去掉 leading slash（用相对路径）。
 */
object CloudBase {

    // 单点 Gson，给所有 Retrofit / JSON 序列化用
    private val gson: Gson = Gson()

    /** 共用 OkHttp 客户端（含 failover + timeout） */
    private val httpClient: OkHttpClient by lazy {
        // Built once, on first access. The interceptor sees every request made through api or
        // okHttp(), and the three timeouts apply to each of those calls.
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .addInterceptor(FailoverInterceptor())
            .build()
    }

    /** 共用 Retrofit 实例 */
    val api: Api by lazy {
        // The base URL is read only once, when api is first touched, so a later change to
        // EndpointManager's current base does not reach this instance. The escaping factory is
        // registered first, so Retrofit offers it each type before Gson, and Gson converts
        // whatever it declines.
        Retrofit.Builder()
            .baseUrl(retrofitBaseUrl(EndpointManager.currentApiBase()))
            .client(httpClient)
            .addConverterFactory(UnicodeEscapingConverterFactory(gson))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(Api::class.java)
    }

    /** 给裸 OkHttp 调用用 */
    fun okHttp(): OkHttpClient = httpClient

    /** 兜底：baseUrl 缺少尾斜杠时自动补齐 */
    private fun retrofitBaseUrl(url: String): String =
        if (url.endsWith("/")) url else "$url/"

    /**
     * Fetches one object by class and id, optionally with an include parameter, and returns the
     * raw response map.
     */
    suspend fun getObject(clazz: String, id: String, include: String? = null): Map<String, Any?> =
        withContext(Dispatchers.IO) {
            // A null include sends no query parameters at all; otherwise exactly one is sent,
            // include.
            val q: Map<String, Any?> =
                if (include != null) Collections.singletonMap("include", include) else emptyMap()
            // getById marks its query map as already encoded, so the include value goes into the
            // URL without percent-encoding.
            api.getById(clazz, id, q)
        }

    /** 拼查询参数 */
    fun classQuery(
        collection: String,
        queryMap: Map<String, Any?> = emptyMap(),
        order: String? = null,
        limit: Int = 20,
        skip: Int = 0,
        count: Boolean = false,
        include: String? = null
    ): Map<String, Any> {
        // where is always present, and an empty queryMap still yields the JSON string {}. Example:
        // order "-createdAt", limit 10, skip 20 and count true give the keys where, order,
        // limit=10, skip=20 and count=1.
        val params = mutableMapOf<String, Any>()
        // where 编码为 JSON 串发给后端
        params["where"] = escapeUnicode(gson.toJson(queryMap))
        order?.let { params["order"] = escapeUnicode(it) }
        params["limit"] = limit
        params["skip"] = skip
        // count is sent as the number 1 only when requested; false leaves the key out rather than
        // sending 0.
        if (count) params["count"] = 1
        include?.let { params["include"] = escapeUnicode(it) }
        return params
    }

    /** 把非 ASCII 字符转成 \uXXXX 形式 */
    fun escapeUnicode(input: String): String {
        val sb = StringBuilder(input.length)
        for (i in input.indices) {
            val ch = input[i]
            if (ch.code > 127) sb.append("\\u%04x".format(ch.code))
            else sb.append(ch)
        }
        return sb.toString()
    }

    /**
     * 所有响应统一返 Map（Gson 默认会把 JSON 对象映射成 LinkedTreeMap），不用 DTO 类型化处理。
     */
    interface Api {
        // ── Auth ──
        @POST("1.1/login")
        suspend fun login(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        /**
         * Same path and signature as users; both post the body map to 1.1/users and return the
         * response map.
         */
        @POST("1.1/users")
        suspend fun sign(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("1.1/users")
        suspend fun users(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        /**
         * Creates an object in class t from the body map and returns the server's reply as a map.
         */
        @POST("1.1/classes/{t}")
        suspend fun insert(@Path("t") t: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        /**
         * The no-cache header goes out on every query. This query map is not marked encoded, so
         * Retrofit percent-encodes its values, unlike getById's.
         */
        @GET("1.1/classes/{t}")
        @Headers("Cache-Control: no-cache")
        suspend fun query(@Path("t") table: String, @QueryMap where: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @GET("1.1/classes/{t}/{i}")
        suspend fun getById(@Path("t") t: String, @Path("i") i: String, @QueryMap(encoded = true) q: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        /**
         * The id is marked encoded, so it goes into the path exactly as given. increment leaves
         * its id unmarked, so Retrofit percent-encodes the id there.
         */
        @POST("1.1/classes/{t}/{i}")
        suspend fun update(@Path("t") t: String, @Path("i", encoded = true) i: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        /**
         * Sent as a POST with a body to the same path as update, not as an HTTP DELETE.
         */
        @POST("1.1/classes/{t}/{i}")
        suspend fun delete(@Path("t") t: String, @Path("i", encoded = true) i: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("1.1/classes/{t}/{i}")
        suspend fun increment(@Path("t") t: String, @Path("i") i: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @GET("1.1/search/select")
        suspend fun search(@QueryMap q: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @GET("1.1/timestamp")
        suspend fun timestamp(): Map<String, @JvmSuppressWildcards Any?>

        // ── User-level ──
        @GET("1.1/users/{id}")
        suspend fun getUser(@Path("id") id: String, @Header("X-LC-Session") session: String): Map<String, @JvmSuppressWildcards Any?>

        /**
         * The session token travels in the X-LC-Session header on each call; getUser and
         * deleteUser take it the same way.
         */
        @PUT("1.1/users/{id}")
        suspend fun updateUser(@Path("id") id: String, @Header("X-LC-Session") session: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @DELETE("1.1/users/{id}")
        suspend fun deleteUser(@Path("id") id: String, @Header("X-LC-Session") session: String): Map<String, @JvmSuppressWildcards Any?>

        @POST("1.1/requestPasswordReset")
        suspend fun requestPasswordReset(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("1.1/requestEmailVerify")
        suspend fun requestEmailVerify(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        // ── Follow ──
        @POST("follow/add")
        suspend fun followAdd(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        /**
         * These paths have no 1.1/ prefix, but they still resolve relative to the same base URL as
         * the other calls.
         */
        @POST("follow/remove")
        suspend fun followRemove(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @GET("follow/count")
        suspend fun followCount(@Query("uid") uid: String): Map<String, @JvmSuppressWildcards Any?>

        // ── Notify / Message ──
        @GET("msg/notify/summary")
        suspend fun msgNotifySummary(@Query("uid") uid: String, @Query("since") since: String? = null): Map<String, @JvmSuppressWildcards Any?>

        /**
         * since may be null, in which case Retrofit leaves it out of the URL. limit defaults to 20
         * and skip to 0, and both are always sent.
         */
        @GET("msg/notify/list")
        suspend fun msgNotifyList(@Query("uid") uid: String, @Query("type") type: String, @Query("since") since: String? = null, @Query("limit") limit: Int = 20, @Query("skip") skip: Int = 0): Map<String, @JvmSuppressWildcards Any?>

        @POST("msg/notify/read")
        suspend fun msgNotifyRead(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @GET("msg/chat/list")
        suspend fun msgChatList(@Query("uid") uid: String): Map<String, @JvmSuppressWildcards Any?>

        /**
         * limit defaults to 50 and is sent on every call, together with both user ids.
         */
        @GET("msg/chat/history")
        suspend fun msgChatHistory(@Query("userId") userId: String, @Query("peerId") peerId: String, @Query("limit") limit: Int = 50): Map<String, @JvmSuppressWildcards Any?>

        @POST("msg/chat/send")
        suspend fun msgChatSend(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("msg/chat/read")
        suspend fun msgChatRead(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        // ── Admin ──
        @POST("admin/push/send")
        suspend fun adminPushSend(@Query("uid") uid: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        /**
         * Each admin call sends uid as a query parameter alongside the body map, like
         * adminPushSend above.
         */
        @POST("api/admin/upload")
        suspend fun adminUpload(@Query("uid") uid: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("api/admin/appconfig/save")
        suspend fun adminAppConfigSave(@Query("uid") uid: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("api/admin/notice/save")
        suspend fun adminNoticeSave(@Query("uid") uid: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("api/admin/update/save")
        suspend fun adminUpdateSave(@Query("uid") uid: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>

        @POST("api/admin/hotupdate/save")
        suspend fun adminHotUpdateSave(@Query("uid") uid: String, @Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, @JvmSuppressWildcards Any?>
    }
}

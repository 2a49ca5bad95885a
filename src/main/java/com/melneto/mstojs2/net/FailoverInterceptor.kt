/*
 * OkHttp interceptor that replays each request against EndpointManager's ordered API bases,
 * rewriting the URL with rebaseApi. It moves on after connection errors or, for GET and HEAD,
 * after 404 or 5xx responses. The first response it returns ends the loop, and a non-404/5xx
 * response also makes that base sticky.
 */
package com.melneto.mstojs2.net

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.net.SocketTimeoutException

/**
 * 按 [EndpointManager.apiBases] 的顺序依次尝试 API 端点。
 *
 *  - **连接失败** → 换下一个候选端点重发。
 *  - **404 / 5xx** → 仅 GET/HEAD 换下一个候选端点，其余方法原样返回。
 *  - **非幂等请求读超时** → 不重放，直接抛出。
 *  - 非 404/5xx 的响应视为成功，把该端点提到候选列表首位（粘性）。
 */
class FailoverInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // The list is read once per request, so a mark made during the loop does not reorder it.
        val candidates = EndpointManager.apiBases()
        val method = original.method
        val isIdempotent = method == "GET" || method == "HEAD"

        var lastError: IOException? = null
        for (base in candidates) {
            val newUrl = EndpointManager.rebaseApi(original.url, base)
            val newReq = if (newUrl == original.url) original
                         else original.newBuilder().url(newUrl).build()
            try {
                val resp = chain.proceed(newReq)
                val code = resp.code
                val serverError = code >= 500 || code == 404
                if (serverError && isIdempotent) {
                    Log.w("ENDPOINT", "网关不可用(HTTP $code)：$base → 尝试下一个")
                    // The skipped response is closed so its connection is released before
                    // retrying.
                    resp.close()
                    lastError = IOException("HTTP $code from $base")
                    continue
                }
                // 其余响应交给上层处理；非 404/5xx 时记住该端点
                if (!serverError) EndpointManager.markApiSuccess(base)
                return resp
            } catch (io: IOException) {
                lastError = io
                // 非幂等请求读超时不重放，直接抛出
                if (io is java.net.SocketTimeoutException && !isIdempotent) throw io
                Log.w("ENDPOINT", "网关不可达：$base（${io.message}）→ 尝试下一个")
            }
        }
        // When GET or HEAD ends on a 404 or 5xx from every base, the caller gets this exception
        // instead of a response.
        throw lastError ?: IOException("所有网关地址均不可用")
    }
}

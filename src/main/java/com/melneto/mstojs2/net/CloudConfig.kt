package com.melneto.mstojs2.net

import android.content.Context

/**
 * 云端配置行：版本更新（sky_update）与公告（sky_notice），都按创建时间取最新。
 */
object CloudConfig {

    /** 最新的一条更新记录（Content、版本、下载地址、是否强制……）；没有记录或请求失败时为 null */
    suspend fun getUpdate(ctx: Context): Map<String, Any?>? = newest(ctx, "sky_update", 1).firstOrNull()

    /** 最近的公告，新的在前；请求失败时为空 */
    suspend fun getNotices(ctx: Context, limit: Int = 10): List<Map<String, Any?>> = newest(ctx, "sky_notice", limit)

    private suspend fun newest(ctx: Context, table: String, limit: Int): List<Map<String, Any?>> = runCatching {
        EndpointManager.init(ctx)
        val resp = CloudBase.api.query(table, CloudBase.classQuery(table, order = "-createdAt", limit = limit))
        (resp["results"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
    }.getOrDefault(emptyList())
}

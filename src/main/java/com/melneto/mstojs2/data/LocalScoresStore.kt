package com.melneto.mstojs2.data

import android.content.Context

/** 本地乐谱：名称 → 乐谱文本（SharedPreferences "local_scores"），备份时整体读出。 */
class LocalScoresStore(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("local_scores", Context.MODE_PRIVATE)

    /** 同名覆盖 */
    fun save(key: String, content: String) {
        sp.edit().putString(key, content).apply()
    }

    /** 全部乐谱，按名称排序 */
    fun all(): Map<String, String> =
        sp.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.sortedBy { it.first }.toMap()
}

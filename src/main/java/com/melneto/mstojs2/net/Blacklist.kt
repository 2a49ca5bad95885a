/*
 * Checks whether this device is banned in a remote table and, if so, builds a message explaining
 * why. check derives an ID from the serial and Android ID, fetches at most one matching row
 * through CloudBase on the IO dispatcher, and converts its update time to epoch seconds with
 * parseBmobTime. It then adds the ban length and reports only while that end time is not yet past.
 * guard runs check and invokes exactly one of its callbacks.
 */
package com.melneto.mstojs2.net

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Blacklist {
    suspend fun check(context: Context): String? {
        val deviceId = deviceId(context)
        // An empty ID skips the query and counts as not banned.
        if (deviceId.isEmpty()) return null
        // Any exception, including a failed query or a bad cast, is caught below and yields null,
        // so the device is treated as allowed.
        return try {
            withContext(Dispatchers.IO) {
                val where = mapOf("deviceId" to deviceId)
                val result = CloudBase.api.query(
                    table = "sky_blacklist",
                    where = CloudBase.classQuery("sky_blacklist", where, limit = 1)
                )
                val items = result["results"] as? List<*>
                // A missing row, a row of the wrong shape, or an unparsable updatedAt all return
                // null, meaning not banned.
                val item = items?.firstOrNull() as? Map<String, Any?> ?: return@withContext null
                val updatedAtStr = item["updatedAt"] as? String ?: return@withContext null
                // 解析Bmob时间格式
                val updatedAt = parseBmobTime(updatedAtStr) ?: return@withContext null
                // totalTime 以天为单位；无法解析时按 1 秒处理
                val totalSeconds = ((item["totalTime"] as? Number)?.toDouble()
                    ?: (item["totalTime"] as? String)?.toDoubleOrNull())
                    ?.let { (it * 86400).toLong() }
                    ?: 1L
                // Both values are epoch seconds: a totalTime of 2 adds 172800 to updatedAt.
                val endTime = updatedAt + totalSeconds
                val now = System.currentTimeMillis() / 1000
                // The ban still holds at the exact end second.
                if (endTime >= now) {
                    val reason = item["reason"] as? String ?: "分享平台发布不相关内容"
                    val unbanDate = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                        .format(Date(endTime * 1000L))
                    "设备已被封禁，原因：$reason\n解封日期：$unbanDate"
                } else null
            }
        } catch (_: Exception) { null }
    }

    fun deviceId(context: Context): String {
        // If reading the serial throws, an empty string is used instead.
        val serial = runCatching { Build.SERIAL }.getOrDefault("")
        val android = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        return serial + android
    }

    internal fun parseBmobTime(timeStr: String): Long? {
        // 尝试多种时间格式
        val formatters = listOf(
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()),
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            },
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getTimeZone("UTC")
            }
        )
        
        // The first format that parses wins. The plain format reads the time in the default zone,
        // while the two ISO formats ending in Z read it as UTC.
        for (formatter in formatters) {
            try {
                val date = formatter.parse(timeStr)
                // Divides milliseconds by 1000 so the result matches the seconds clock in check.
                return date?.time?.div(1000) // 返回秒级时间戳
            } catch (_: Exception) {
                continue
            }
        }
        return null
    }

    suspend fun guard(context: Context, onBlocked: suspend (String) -> Unit, onAllowed: suspend () -> Unit) {
        val reason = check(context)
        if (reason == null) {
            onAllowed()
        } else {
            onBlocked(reason)
        }
    }
}

package com.melneto.mstojs2.net

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * 启动时（或手动）检查更新与公告，结果交给 UpdateDialog 注册的三个展示器：
 * 强制更新 → [forcePresenter]；有新版本且未被忽略 → [optionalPresenter]；有未读公告 → [noticePresenter]。
 */
object AppUpdateChecker {

    var forcePresenter: ((Activity, Map<String, Any?>) -> Unit)? = null
    var optionalPresenter: ((Activity, Map<String, Any?>, Boolean) -> Unit)? = null
    var noticePresenter: ((AppCompatActivity, List<Map<String, Any?>>, Boolean) -> Unit)? = null

    /** 强制更新弹窗在显示中（下载后退出应用） */
    @Volatile var forceActive = false

    class UpdateState(
        val latestVName: String,
        val log: String?,
        val url: String,
        val notiUrl: String?,
        val force: Boolean,
        /** 比已安装的版本新 */
        val newer: Boolean
    )

    /** 更新记录中的字段（小写键优先，其次首字母大写的键） */
    fun computeState(activity: Activity, row: Map<String, Any?>): UpdateState {
        val latest = firstStr(row, "version", "Version", "VName") ?: ""
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        val f = row["force"] ?: row["Force"]
        return UpdateState(
            latestVName = latest,
            log = firstStr(row, "content", "Content"),
            url = firstStr(row, "url", "Url") ?: "",
            notiUrl = firstStr(row, "notiUrl", "NotiUrl"),
            force = f == true || f == "true" || (f as? Number)?.toInt() == 1,
            newer = isNewer(latest, installed)
        )
    }

    /** 按顺序取第一个非空白的字段值 */
    fun firstStr(map: Map<String, Any?>, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { k -> map[k]?.toString()?.takeIf { it.isNotBlank() } }

    /**
     * 拉取最新更新记录并按情况展示；[manual] 为用户手动检查：忽略过的版本也展示，
     * 没有新版本时提示“已是最新版本”。
     */
    fun check(activity: AppCompatActivity, manual: Boolean = false) {
        activity.lifecycleScope.launch {
            val row = CloudConfig.getUpdate(activity)
            val state = row?.let { computeState(activity, it) }
            if (activity.isFinishing) return@launch
            val prefs = activity.getSharedPreferences("app", Context.MODE_PRIVATE)
            if (row != null && state != null && state.newer) {
                if (state.force) {
                    forceActive = true
                    forcePresenter?.invoke(activity, row)
                    return@launch
                }
                if (manual || prefs.getString("ignored_update_version", "") != state.latestVName) {
                    optionalPresenter?.invoke(activity, row, manual)
                    return@launch
                }
            }
            if (manual) {
                Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show()
                return@launch
            }
            // 未读公告：已读键为 "标题|内容"（标题为空时用“公告”），与 UpdateDialog 写入的一致
            val notices = CloudConfig.getNotices(activity)
            val first = notices.firstOrNull() ?: return@launch
            val title = (firstStr(first, "title", "NotiTitle") ?: "").ifBlank { "公告" }
            val key = "$title|${firstStr(first, "content", "NotiContent") ?: ""}"
            if (prefs.getString("noti_read_key", null) != key && !activity.isFinishing) {
                noticePresenter?.invoke(activity, notices, false)
            }
        }
    }

    /** 逐段比较数字版本号，如 "1.10.0" 比 "1.9" 新 */
    private fun isNewer(latest: String, installed: String): Boolean {
        val a = parts(latest)
        val b = parts(installed)
        for (i in 0 until maxOf(a.size, b.size)) {
            val d = a.getOrElse(i) { 0L }.compareTo(b.getOrElse(i) { 0L })
            if (d != 0) return d > 0
        }
        return false
    }

    private fun parts(v: String) = Regex("\\d+").findAll(v).map { it.value.toLongOrNull() ?: 0L }.toList()
}

/*
 * Sets tvBoard to the Content string from the cloud update info. It shows a no-update-history
 * message when that value is missing, not a String, or blank.
 */
package com.melneto.mstojs2

import android.widget.TextView
import com.melneto.mstojs2.net.CloudConfig

internal class UpdateHistoryCoroutine(
    private val activity: MyPageActivity,
    private val tvBoard: TextView
) {
    suspend fun run() {
        val update = CloudConfig.getUpdate(activity)
        // The TextView is set without switching threads, so run must resume on the main thread.
        tvBoard.text = (update?.get("Content") as? String)?.takeIf { it.isNotBlank() } ?: "没有更新历史！"
    }
}

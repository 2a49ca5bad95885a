/*
 * Sends one field change to the user record remotely, then on the main thread applies it locally
 * and refreshes on success, or toasts an error.
 */
package com.melneto.mstojs2

import com.melneto.mstojs2.net.CloudBase
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateUserFieldTask(
    private val id: String,
    private val token: String,
    private val field: String,
    private val value: String,
    private val localApply: () -> Unit,
    private val activity: MyPageActivity,
    private val successMsg: String
) {
    suspend fun execute() {
        // Any thrown error counts as failure; the response is ignored.
        val success = runCatching {
            CloudBase.api.updateUser(
                id,
                token,
                Collections.singletonMap(field, value),
            )
        }.isSuccess

        withContext(Dispatchers.Main) {
            // Local state changes only after the server call succeeds.
            if (success) {
                localApply()
                activity.refresh()
                activity.toast(successMsg)
            } else {
                activity.toast("保存失败，请检查网络")
            }
        }
    }
}

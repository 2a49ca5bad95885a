/*
 * Requests a password reset email from the cloud service and shows the outcome in a toast on the
 * main thread.
 */
package com.melneto.mstojs2

import com.melneto.mstojs2.net.CloudBase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MyPageActivity.changePasswordBody(email: String) {
    val ok = runCatching {
        CloudBase.api.requestPasswordReset(mapOf("email" to email))
        true
    }.getOrElse { false }
    withContext(Dispatchers.Main) {
        toast(if (ok) "重置邮件已发送，请查收" else "发送失败，请稍后重试")
    }
}

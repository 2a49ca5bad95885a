package com.melneto.mstojs2

import com.melneto.mstojs2.net.CloudBase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

internal suspend fun MyPageActivity.backupToCloudBody(uid: String, payload: String) {
    val result = runCatching {
        CloudBase.api.update("users", uid, mapOf("backup" to payload))
    }
    val (ok, msg) = if (result.isFailure) {
        val t = result.exceptionOrNull()!!
        // An HTTP 404 gets the re-login message; any other failure gets the generic
        // retry text.
        if (t is HttpException && t.code() == 404) {
            Pair(false, "云端备份失败：账号信息不匹配，请重新登录后再试")
        } else {
            Pair(false, "云端备份失败，请稍后重试")
        }
    } else {
        // A null response becomes empty, so it falls through to the account-mismatch message
        // below.
        val resp = result.getOrNull() ?: emptyMap()
        val updated = (resp["updated"] as? Number)?.toInt() ?: 0
        val hasId = resp["objectId"] != null
        val hasUpdatedAt = (resp["updatedAt"] as? String)?.isNotBlank() == true
        // Any of these fields in the response counts as a successful update
        if (updated <= 0 && !hasId && !hasUpdatedAt) {
            Pair(false, "云端备份失败：账号信息不匹配，请重新登录后再试")
        } else {
            Pair(true, "已备份到云端")
        }
    }
    withContext(Dispatchers.Main) { toast(msg) }
}

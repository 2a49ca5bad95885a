/*
 * Wraps the account SharedPreferences file: getters return null for missing or blank values, and
 * isLoggedIn needs both objectId and sessionToken. saveLogin replaces the whole stored set with
 * the string fields of a login reply.
 */
package com.melneto.mstojs2.data

import android.content.Context

/**
 * 本地登录信息（SharedPreferences "account"）。
 * 字段名与云端 users 表一致：objectId、sessionToken、username、email、UserName（昵称）、UserHeader（头像）。
 */
class AccountStore(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("account", Context.MODE_PRIVATE)

    /**
     * Blank strings count as unset, so update with an empty value clears that field for every
     * getter.
     */
    private fun str(key: String): String? = sp.getString(key, null)?.takeIf { it.isNotBlank() }

    val objectId: String? get() = str("objectId")
    val sessionToken: String? get() = str("sessionToken")
    val email: String? get() = str("email")
    val userHeader: String? get() = str("UserHeader")

    val isLoggedIn: Boolean get() = objectId != null && sessionToken != null

    /** 昵称（UserName），未设置时为 null */
    fun getNickName(): String? = str("UserName")

    /** 登录用户名（username），未设置时为 null */
    fun getUsername(): String? = str("username")

    /** 保存登录接口返回的用户数据 */
    fun saveLogin(user: Map<String, Any?>) {
        // clear() in the same edit drops fields left by any previous account; values in user that
        // are not strings are skipped.
        val e = sp.edit().clear()
        for (k in KEYS) (user[k] as? String)?.let { e.putString(k, it) }
        e.apply()
    }

    /** 单个字段改动后同步到本地（如资料修改成功后） */
    fun update(field: String, value: String?) {
        sp.edit().putString(field, value).apply()
    }

    fun logout() {
        sp.edit().clear().apply()
    }

    private companion object {
        val KEYS = listOf("objectId", "sessionToken", "username", "email", "UserName", "UserHeader")
    }
}

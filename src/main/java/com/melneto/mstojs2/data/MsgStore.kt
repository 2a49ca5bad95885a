package com.melneto.mstojs2.data

import android.content.Context

/** 本地未读计数，按通知类型（follow / official / like / comment）分别保存。 */
class MsgStore(ctx: Context) {
    private val sp = ctx.applicationContext.getSharedPreferences("msg_store", Context.MODE_PRIVATE)

    fun count(type: String): Int = sp.getInt("unread_$type", 0)

    fun setCount(type: String, n: Int) {
        sp.edit().putInt("unread_$type", n).apply()
    }

    /** 进入该类型的列表后清零 */
    fun resetType(type: String) = setCount(type, 0)

    /** 任一类型有未读 */
    fun hasUnread(): Boolean = TYPES.any { count(it) > 0 }

    companion object {
        val TYPES = listOf("follow", "official", "like", "comment")
    }
}

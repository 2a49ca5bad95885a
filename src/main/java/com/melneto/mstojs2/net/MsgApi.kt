package com.melneto.mstojs2.net

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 私信 / 通知 / 关注数接口，走 [CloudBase.api] 的 msg、follow 端点。
 * 每个调用都包成 Result，网络或解析异常进 failure。
 */
object MsgApi {

    data class ChatMessage(
        val id: String,
        val fromUserId: String,
        val toUserId: String,
        val conversationId: String,
        val content: String,
        val createdAt: String,
        val pending: Boolean = false
    ) {
        companion object {
            fun fromMap(m: Map<String, Any?>) = ChatMessage(
                id = str(m, "objectId", "_id"),
                fromUserId = str(m, "fromUserId"),
                toUserId = str(m, "toUserId"),
                conversationId = str(m, "conversationId"),
                content = str(m, "content"),
                createdAt = str(m, "createdAt")
            )
        }
    }

    data class NotifyItem(
        val type: String,
        val fromUserId: String,
        val fromUserName: String,
        val fromUserHeader: String,
        val targetType: String,
        val targetId: String,
        val content: String,
        val timeText: String
    ) {
        companion object {
            fun fromMap(m: Map<String, Any?>) = NotifyItem(
                type = str(m, "type"),
                fromUserId = str(m, "fromUserId"),
                fromUserName = str(m, "fromUserName"),
                fromUserHeader = str(m, "fromUserHeader"),
                targetType = str(m, "targetType"),
                targetId = str(m, "targetId"),
                content = str(m, "content"),
                timeText = timeText(str(m, "createdAt"))
            )
        }
    }

    /** 与 peerId 的聊天记录 */
    suspend fun chatHistory(userId: String, peerId: String, limit: Int): Result<List<ChatMessage>> = runCatching {
        rows(CloudBase.api.msgChatHistory(userId, peerId, limit)).map { ChatMessage.fromMap(it) }
    }

    /** 发送私信，返回服务端保存的消息（objectId、createdAt 等） */
    suspend fun sendChat(fromUserId: String, toUserId: String, conversationId: String, content: String): Result<Map<String, Any?>> =
        runCatching {
            CloudBase.api.msgChatSend(mapOf(
                "fromUserId" to fromUserId, "toUserId" to toUserId,
                "conversationId" to conversationId, "content" to content
            ))
        }

    /** 把和 peerId 的会话标为已读 */
    suspend fun markChatRead(userId: String, peerId: String): Result<Unit> = runCatching<Unit> {
        CloudBase.api.msgChatRead(mapOf("userId" to userId, "peerId" to peerId))
    }

    /** 用户头像地址，取不到时为 null */
    suspend fun userHeaderById(objectId: String): String? = runCatching {
        CloudBase.api.getById("users", objectId, emptyMap())["UserHeader"] as? String
    }.getOrNull()

    suspend fun notifyList(uid: String, type: String, limit: Int = 20): Result<List<NotifyItem>> = runCatching {
        rows(CloudBase.api.msgNotifyList(uid, type, limit = limit)).map { NotifyItem.fromMap(it) }
    }

    /** 把某类通知全部标为已读 */
    suspend fun markRead(uid: String, type: String): Result<Unit> = runCatching<Unit> {
        CloudBase.api.msgNotifyRead(mapOf("uid" to uid, "type" to type))
    }

    /** (关注数, 粉丝数) */
    suspend fun followCount(uid: String): Result<Pair<Int, Int>> = runCatching {
        val r = CloudBase.api.followCount(uid)
        num(r, "following") to num(r, "followers")
    }

    // ── 解析 ──

    /** 列表接口的数据行（results） */
    @Suppress("UNCHECKED_CAST")
    private fun rows(resp: Map<String, Any?>): List<Map<String, Any?>> =
        (resp["results"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()

    private fun str(m: Map<String, Any?>, vararg keys: String): String =
        keys.firstNotNullOfOrNull { m[it] as? String } ?: ""

    private fun num(m: Map<String, Any?>, key: String): Int = (m[key] as? Number)?.toInt() ?: 0

    /** ISO 时间（UTC）转本地 "yyyy-MM-dd HH:mm"；解析不了时原样显示 */
    private fun timeText(iso: String): String = runCatching {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(fmt.parse(iso)!!)
    }.getOrDefault(iso)
}

/*
 * Gathers a user's profile stats and shows them on the main thread. Follow and fan counts come
 * first from MsgApi and fall back to 0, so they are still shown if the later sky_ms queries throw.
 * In that case showStatsFallback runs instead, without the like count and level. The sky_ms
 * queries count the user's own scores and the likes those scores received, then count the scores
 * the user liked, and all three feed computeLv.
 */
package com.melneto.mstojs2

import android.view.View
import android.widget.TextView
import com.melneto.mstojs2.net.CloudBase
import com.melneto.mstojs2.net.MsgApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadStatsCoroutine(
    private val uid: String,
    private val activity: MyPageActivity,
    private val skeleton: View,
    private val likeNum: TextView,
    private val userType2: TextView,
    private val followNum: TextView,
    private val fansNum: TextView,
    private val msgNewDot: View
) {
    suspend fun run() {
        // 关注 / 粉丝
        val fc = MsgApi.followCount(uid)
        // A failed followCount result gives 0 for both counts instead of throwing.
        val following = fc.getOrNull()?.first ?: 0
        val fans = fc.getOrNull()?.second ?: 0
        val hasUnread = activity.hasLocalUnread()

        try {
// 投稿数 + 收到的点赞人数 (sum size(likes))
            val cq = CloudBase.classQuery(
                collection = "sky_ms",
                queryMap = mapOf("author" to mapOf("__type" to "Pointer", "className" to "users", "objectId" to uid)),
                count = true, limit = 1000
            )
            val songResp = CloudBase.api.query("sky_ms", cq)
            val songs = songResp["results"] as? List<Map<String, Any?>> ?: emptyList()
            // The server's count is preferred because songs holds at most 1000 rows. Without a
            // count, two returned rows give songCount 2.
            val songCount = (songResp["count"] as? Number)?.toInt() ?: songs.size
            // likes may be a list of likers or a plain number. Rows holding [a, b] and 3 sum to 5,
            // and any other value counts as 0. Only the fetched rows are summed.
            val receivedLikes = songs.sumOf { row ->
                when (val likes = row["likes"]) {
                    is List<*> -> likes.size
                    is Number -> likes.toInt()
                    else -> 0
                }
            }
            // 我点赞的乐谱 count
            val lq = CloudBase.classQuery(
                collection = "sky_ms",
                queryMap = mapOf("likeList" to uid),
                count = true, limit = 1
            )
            // Only count is read, so limit is 1.
            val giveResp = CloudBase.api.query("sky_ms", lq)
            val giveCount = (giveResp["count"] as? Number)?.toInt() ?: 0
            // 用户等级：投稿数 + 总获赞(收到+发出)
            val lv = activity.computeLv(songCount, receivedLikes + giveCount)
            withContext(Dispatchers.Main) {
                showStats(skeleton, likeNum, receivedLikes, userType2, lv, followNum, following, fansNum, fans, msgNewDot, hasUnread)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                showStatsFallback(skeleton, likeNum, followNum, following, fansNum, fans, msgNewDot, hasUnread)
            }
        }
    }
}

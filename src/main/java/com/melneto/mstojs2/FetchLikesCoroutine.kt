/*
 * Finds every sky_ms record whose likeList contains uid, with a limit of 1000, and collects their
 * objectIds. It then passes them to ShowLikesCoroutine on the main thread. An exception thrown by
 * the query or by parsing instead shows LikesFailedToastCoroutine's toast, also on the main
 * thread.
 */
package com.melneto.mstojs2

import com.melneto.mstojs2.net.CloudBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FetchLikesCoroutine(
    private val uid: String,
    private val activity: MyPageActivity
) {
    suspend fun run() {
        try {
            val q = CloudBase.classQuery(
                collection = "sky_ms",
                queryMap = mapOf("likeList" to uid),
                limit = 1000
            )
            val resp = CloudBase.api.query("sky_ms", q)
            // Rows without a String objectId are dropped. A missing or non-list results gives an
            // empty list, which ShowLikesCoroutine reports as no likes. A row that is not a Map
            // throws and ends in the catch.
            val ids = (resp["results"] as? List<*>)?.mapNotNull { row ->
                (row as Map<*, *>)["objectId"] as? String
            } ?: emptyList()
            withContext(Dispatchers.Main) {
                ShowLikesCoroutine(ids, activity).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                LikesFailedToastCoroutine(activity).run()
            }
        }
    }
}

/*
 * Deletes a user's account by finding the user's sky_ms entries through an author pointer,
 * deleting each one, then deleting the user with the token, and finally reporting success or
 * failure to the activity on the main thread.
 */
package com.melneto.mstojs2

import com.melneto.mstojs2.net.CloudBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeleteAccountTask(
    private val id: String,
    private val token: String,
    private val activity: MyPageActivity
) {
    suspend fun run() {
        // Any throwable from the query, the response cast or the user deletion makes ok false,
        // while failed entry deletes do not.
        val ok = try {
            val where = mapOf("author" to mapOf("__type" to "Pointer", "className" to "users", "objectId" to id))
            val response = CloudBase.api.query("sky_ms", mapOf("where" to JSONObject(where).toString())) as Map<*, *>
            @Suppress("UNCHECKED_CAST")
            val results = (response["results"] as? List<*>).orEmpty()
            for (item in results) {
                // Entries that are not maps, or that lack a string objectId, are skipped.
                val objectId = (item as? Map<*, *>)?.get("objectId") as? String ?: continue
                // A failed delete of one entry does not stop the others
                runCatching {
                    CloudBase.api.delete("sky_ms", objectId, mapOf("__op" to "__delete__"))
                }
            }
            // Entry deletes are attempted first, before the user they point to is removed.
            CloudBase.api.deleteUser(id, token)
            true
        } catch (e: Throwable) {
            false
        }
        // The activity is called on the main dispatcher for both results.
        withContext(Dispatchers.Main) { activity.deleteAccountDone(ok) }
    }
}

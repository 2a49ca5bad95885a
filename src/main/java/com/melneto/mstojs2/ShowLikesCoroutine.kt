/*
 * For an empty id list, shows a toast saying there are no liked scores yet. Otherwise opens
 * ShareActivity with the ids as the likeIds extra.
 */
package com.melneto.mstojs2

import android.content.Intent

internal class ShowLikesCoroutine(
    private val ids: List<String>,
    private val activity: MyPageActivity
) {
    fun run() {
        if (ids.isEmpty()) {
            activity.toast("你还没有喜欢的乐谱")
        } else {
            val intent = Intent(activity, ShareActivity::class.java)
                .putStringArrayListExtra("likeIds", ArrayList(ids))
            activity.startActivity(intent)
        }
    }
}

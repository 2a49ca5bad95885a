/*
 * Shows a toast saying the like list failed to load and asking the user to check the network.
 */
package com.melneto.mstojs2

internal class LikesFailedToastCoroutine(
    private val activity: MyPageActivity
) {
    fun run() {
        activity.toast("获取喜欢列表失败，请检查网络")
    }
}

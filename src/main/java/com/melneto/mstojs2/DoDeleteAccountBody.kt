/*
 * Shows the account deletion outcome; on success, logs out and finishes the activity.
 */
package com.melneto.mstojs2

internal fun MyPageActivity.doDeleteAccountBody(ok: Boolean) {
    if (ok) {
        toast("账号已注销")
        store.logout()
        finish()
    } else {
        toast("注销失败，请稍后重试")
    }
}

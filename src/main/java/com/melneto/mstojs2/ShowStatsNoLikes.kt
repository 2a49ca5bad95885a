/*
 * Fills the stat views, showing a dash in place of likes, with follow and fan counts, removing the
 * skeleton placeholder and toggling the unread dot.
 */
package com.melneto.mstojs2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ShowStatsNoLikes(
    private val skeleton: View?,
    private val likeNum: TextView,
    private val followNum: TextView,
    private val follow: Ref.IntRef,
    private val fansNum: TextView,
    private val fans: Ref.IntRef,
    private val msgNewDot: View,
    private val hasUnread: Boolean
) {
    fun run() {
        // Removes the skeleton only when it is non-null and has a ViewGroup parent.
        skeleton?.let { (it.parent as? ViewGroup)?.removeView(it) }
        likeNum.text = "—"
        followNum.text = follow.element.toString()
        fansNum.text = fans.element.toString()
        msgNewDot.visibility = if (hasUnread) View.VISIBLE else View.GONE
    }
}

package com.melneto.mstojs2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import unnamed.ie0

class ShowStatsNoLikes(
    private val skeleton: View?,
    private val likeNum: TextView,
    private val followNum: TextView,
    private val follow: ie0,
    private val fansNum: TextView,
    private val fans: ie0,
    private val msgNewDot: View,
    private val hasUnread: Boolean
) {
    fun run() {
        // Skipped when null or already detached.
        skeleton?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // Shows a dash instead of a like count, since this variant receives no like value.
        likeNum.text = "—"
        followNum.text = follow.a.toString()
        fansNum.text = fans.a.toString()
        msgNewDot.visibility = if (hasUnread) View.VISIBLE else View.GONE
    }
}

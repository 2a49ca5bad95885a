/*
 * Fills the stat views with the like total, a level label and the follow and fan counts, removes
 * the skeleton placeholder and toggles the unread dot.
 */
package com.melneto.mstojs2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ShowStatsWithLevel(
    private val skeleton: View?,
    private val likeNum: TextView,
    private val likeSum: Ref.IntRef,
    private val userType2: TextView,
    private val lv: Int,
    private val followNum: TextView,
    private val follow: Ref.IntRef,
    private val fansNum: TextView,
    private val fans: Ref.IntRef,
    private val msgNewDot: View,
    private val hasUnread: Boolean
) {
    fun run() {
        skeleton?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // The IntRef counts are read when run executes, so changes made after construction still
        // show.
        likeNum.text = likeSum.element.toString()
        // lv is fixed at construction, so 3 shows as Lv.3.
        userType2.text = "Lv.$lv"
        followNum.text = follow.element.toString()
        fansNum.text = fans.element.toString()
        msgNewDot.visibility = if (hasUnread) View.VISIBLE else View.GONE
    }
}

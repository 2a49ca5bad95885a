/*
 * A vertical LinearLayout that inflates a titled card into itself and exposes the title view, the
 * card and the card's inner body, so callers add their own views to the body. applyTheme colours
 * the card and title from UiUtils.
 */
package com.melneto.mstojs2.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.melneto.mstojs2.R

class CardSection @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(ctx, attrs, defStyle) {

    val titleView: TextView
    val card: MaterialCardView
    val body: LinearLayout      // 카드 안에 자식을 추가

    init {
        orientation = VERTICAL
        // attachToRoot true puts the inflated views under this layout, so the findViewById calls
        // below must come after it.
        LayoutInflater.from(ctx).inflate(R.layout.card_section, this, true)
        titleView = findViewById(R.id.cs_title)
        card = findViewById(R.id.cs_card)
        body = findViewById(R.id.cs_body)
    }

    var title: String
        get() = titleView.text.toString()
        set(v) {
            titleView.text = v
            // A blank title collapses the title view.
            titleView.visibility = if (v.isBlank()) View.GONE else View.VISIBLE
        }

    /** Set card background + title color from palette. */
    fun applyTheme() {
        card.setCardBackgroundColor(UiUtils.cardColor(context))
        titleView.setTextColor(UiUtils.groupColor(context))
    }
}

package com.melneto.mstojs2

import android.content.Intent
import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.net.EndpointManager
import com.melneto.mstojs2.ui.CardSection
import com.melneto.mstojs2.ui.ChatRootLayout
import com.melneto.mstojs2.ui.UiUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.CloudStub

@RunWith(RobolectricTestRunner::class)
class SectionLayoutsTest {
    /** 聊天页的根 ChatRootLayout：系统 insets 变成自己的内边距并被吃掉，子布局不再加 */
    @Test
    fun chatRootTakesSystemInsets() = CloudStub().use { stub ->
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        EndpointManager.applyRemote(app, listOf(stub.start()), null)
        AccountStore(app).saveLogin(stub.addUser("me", "pw"))
        val peer = stub.addUser("peer", "pw")["objectId"] as String
        val a = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("peerId", peer)).setup().get()
        val root = a.findViewById<ChatRootLayout>(R.id.root)
        val content = a.findViewById<View>(R.id.contentRoot)
        root.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 40)).build())
        assertEquals(listOf(0, 60, 0, 40), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        assertEquals(0, content.paddingBottom)
    }

    /** CardSection 套 card_section：子项进卡片；空标题藏起标题行；applyTheme 按配色上色 */
    @Test
    fun cardSectionTitleBodyTheme() {
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        val s = CardSection(a)
        val row = TextView(a).also { s.body.addView(it) }
        assertSame(s.card, row.parent.parent)
        s.title = "播放"
        assertEquals(View.VISIBLE, s.titleView.visibility)
        s.title = " "
        assertEquals(View.GONE, s.titleView.visibility)
        s.applyTheme()
        assertEquals(UiUtils.cardColor(a), s.card.cardBackgroundColor.defaultColor)
        assertEquals(UiUtils.groupColor(a), s.titleView.currentTextColor)
    }
}

/*
 * Opens a real ChatActivity with a saved login and a peer id, then dispatches system-bar insets of
 * 60 px top and 40 px bottom through the decor view. It checks that ChatRootLayout turns them into
 * its own padding and that contentRoot adds none. It also checks that the status-bar colour is the
 * theme primary, and that drawing the window paints a rect of that colour over exactly the top 60
 * px.
 */
package com.melneto.mstojs2

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Insets
import android.view.View
import android.view.WindowInsets
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.data.AccountStore
import com.melneto.mstojs2.net.EndpointManager
import com.melneto.mstojs2.ui.ChatRootLayout
import com.melneto.mstojs2.ui.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.CloudStub

@RunWith(RobolectricTestRunner::class)
class ChatRootLayoutTest {
    /** 聊天页的根 ChatRootLayout：系统 insets 变成自己的内边距并被吃掉，子布局不再加；状态栏条用工具栏的主色 */
    @Test
    fun chatRootTakesSystemInsets() = CloudStub().use { stub ->
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        EndpointManager.applyRemote(app, listOf(stub.start()), null)
        // A saved login and a peerId extra keep ChatActivity open instead of redirecting or
        // closing.
        AccountStore(app).saveLogin(stub.addUser("me", "pw"))
        val peer = stub.addUser("peer", "pw")["objectId"] as String
        val a = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("peerId", peer)).setup().get()
        val root = a.findViewById<ChatRootLayout>(R.id.root)
        val content = a.findViewById<View>(R.id.contentRoot)
        a.window.decorView.dispatchApplyWindowInsets(WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 40)).build())
        assertEquals(listOf(0, 60, 0, 40), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
        assertEquals(0, content.paddingBottom)
        assertEquals(ThemeManager.primaryColor(a), root.statusBarColor)
        // 根布局没有背景，框架绘制时跳过它的 draw()：状态栏条仍要画在顶部 60px
        val c = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        a.window.decorView.draw(c)
        val sc = shadowOf(c)
        // The shadow canvas records each drawRect with its paint, so the check looks for one
        // spanning 0 to 60 in the status-bar colour.
        assertTrue((0 until sc.rectPaintHistoryCount).map { sc.getDrawnRect(it) }
            .any { it.top == 0f && it.bottom == 60f && it.paint.color == root.statusBarColor })
    }
}

/*
 * Robolectric tests for the shared player bar and for the play buttons that drive
 * PlayerController, a singleton whose state survives between tests. setUp calls freshApp to reset
 * the player and playlist and to aim the cloud at a CloudStub; tearDown stops playback and drains
 * the main looper before closing the stub. PlayerBarOverlay keeps one bar view that is attached to
 * the content view of the active screen, so bar() returns it only while it is attached to the
 * activity being checked. Playback runs on a real thread, so waitUntil is used to poll between
 * actions.
 */
package com.melneto.mstojs2

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.audio.PlayerController.State
import com.melneto.mstojs2.audio.PlaylistManager
import com.melneto.mstojs2.ui.PlayerBarOverlay
import com.melneto.mstojs2.ui.PlayerBarView
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.CloudStub

/** 首页编辑器的播放/停止、详情页加入播放列表，以及各页底部的播放条 */
@RunWith(RobolectricTestRunner::class)
class PlayerBarTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val stub = CloudStub()

    @Before fun setUp() {
        freshApp(stub)
    }

    /**
     * Stopping and then idling lets state callbacks already posted to the main looper run before
     * the next test begins.
     */
    @After fun tearDown() { PlayerController.stop(); idleMain(); stub.close() }

    private fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The identity check against android.R.id.content rejects a bar that is still attached to
     * another activity and returns null instead.
     */
    private fun bar(a: Activity): PlayerBarView? =
        PlayerBarOverlay.barView()?.takeIf { it.parent === a.findViewById<ViewGroup>(android.R.id.content) }

    /**
     * Generic findViewById shortcut that lets each call site choose the view type.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)

    @Test
    fun editorPlaysAndStopsThroughTheController() {
        val m = main().get()
        val btn = m.v<View>(R.id.btnPlay)
        // Text without any note keys produces a toast and no playback; the later "c4*d4*" score
        // parses to two short notes, so it ends quickly.
        m.v<EditText>(R.id.yuepu).setText("随便写写")
        btn.performClick()
        assertEquals("还没有按发声的键吧😂", ShadowToast.getTextOfLatestToast())
        m.v<EditText>(R.id.yuepu).setText("c4*d4*")
        btn.performClick()
        assertTrue(PlayerController.isActive(PlayerController.TRACK_EDITOR))
        // 自然播完停在开头；再点是重新播放，不是“已停止”
        waitUntil { PlayerController.endedNaturally }
        // After a natural end, the first press restarts playback rather than counting as a stop;
        // the second press then stops it and the state drops to IDLE.
        btn.performClick()
        assertEquals("开始播放", ShadowToast.getTextOfLatestToast())
        assertEquals(State.PLAYING, PlayerController.currentState())
        btn.performClick()
        assertEquals("已停止", ShadowToast.getTextOfLatestToast())
        assertEquals(State.IDLE, PlayerController.currentState())
    }

    @Test
    fun detailAddsToPlaylistAndPlays() {
        // DetailActivity reads the seeded row's content; its objectId becomes both the playlist
        // item id and the current track id.
        val row = stub.seed("sky_ms", mapOf("name" to "小星星", "content" to "c4*d4*"))
        val id = row["objectId"] as String
        val d = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java).putExtra("objectId", id)).setup().get()
        waitUntil { d.v<TextView>(R.id.tvTitle).text.toString() == "小星星" }
        d.v<View>(R.id.btnAddList).performClick()
        assertEquals("已加入播放列表", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(id), PlaylistManager.all.map { it.objectId })
        d.v<View>(R.id.btnPlay).performClick()
        assertEquals(id, PlayerController.currentTrackId())
        idleMain()
        // idleMain lets the bar's listener update run before the bar's visible texts are read.
        assertEquals(listOf("小星星"), Start.texts(bar(d)!!))
        // 播完后再点是重播
        waitUntil { PlayerController.endedNaturally }
        d.v<View>(R.id.btnPlay).performClick()
        assertEquals(State.PLAYING, PlayerController.currentState())
    }

    @Test
    fun barFollowsTheTrackOnEveryScreenButChat() {
        val mc = main()
        val m = mc.get()
        val root = m.playerScaleTarget()!!
        // The baseline bottom padding is recorded before playback; while the bar shows, the
        // padding must grow by at least the bar's height, which must be positive and so proves the
        // bar was laid out, and after stop it must return to this value.
        val pad0 = root.paddingBottom
        assertNull(bar(m)?.takeIf { it.visibility == View.VISIBLE })
        // Six dashed notes make a track long enough to keep playing through the pause, sheet and
        // screen-switch steps.
        m.v<EditText>(R.id.yuepu).setText("c4-d4-e4-f4-g4-")
        m.v<View>(R.id.btnPlay).performClick()
        idleMain()
        val b = bar(m)!!
        assertEquals(View.VISIBLE, b.visibility)
        assertEquals(listOf("编辑中的乐谱"), Start.texts(b))
        // 内容根为播放条留出底部空间
        assertTrue(root.paddingBottom >= pad0 + b.height && b.height > 0)
        val pp = b.findViewById<View>(R.id.btnPlayPause)
        assertEquals("暂停", pp.contentDescription)
        pp.performClick()
        idleMain()
        assertEquals(State.PAUSED, PlayerController.currentState())
        assertEquals("播放", pp.contentDescription)
        b.findViewById<View>(R.id.btnList).performClick()
        assertTrue(PlayerBarOverlay.isSheetShowing())
        b.findViewById<View>(R.id.btnList).performClick()
        assertFalse(PlayerBarOverlay.isSheetShowing())

        // 换到别的页面：播放条跟过去；聊天页没有
        mc.pause()
        // The first activity is paused before the next one is built, as in a real screen switch,
        // after which the overlay moves the bar to the new screen.
        val dc = Robolectric.buildActivity(DetailActivity::class.java,
            Intent(app, DetailActivity::class.java).putExtra("objectId", "none")).setup()
        idleMain()
        assertEquals(listOf("编辑中的乐谱"), Start.texts(bar(dc.get())!!))
        // The bar's context must be the new activity, so a bar created for the paused screen is
        // not reused.
        assertSame(dc.get(), bar(dc.get())!!.context)   // 前一页已 detach 也不沿用它的播放条
        dc.pause()
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(app, ChatActivity::class.java).putExtra("peerId", "p")).setup().get()
        idleMain()
        // ChatActivity gets no bar, and the track title appears nowhere in its window.
        assertNull(bar(chat))
        assertFalse(Start.texts(chat.window.decorView).contains("编辑中的乐谱"))

        // 回到首页并停止：播放条隐藏，空间还回去
        mc.resume()
        idleMain()
        // With the editor track still playing, the editor button stops it, which hides the bar and
        // restores the original padding.
        m.v<View>(R.id.btnPlay).performClick()
        idleMain()
        assertEquals(View.GONE, bar(m)!!.visibility)
        assertEquals(pad0, root.paddingBottom)
    }
}

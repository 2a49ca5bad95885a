/*
 * Tests the playlist sheet opened from the player bar on the home screen. setUp resets shared
 * state with freshApp, builds MainActivity and starts playing an editor score, because the bar and
 * its list button exist only while a track is active. openSheet clicks the list button only when
 * the sheet is closed, and sheet() looks views up through the activity, since the sheet is
 * attached inside it. Items are added through PlaylistManager after the bar exists, and rows are
 * read directly from the ListView's children.
 */
package com.melneto.mstojs2

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.audio.PlayerController.State
import com.melneto.mstojs2.audio.PlaylistManager
import com.melneto.mstojs2.audio.PlaylistManager.PlaylistItem
import com.melneto.mstojs2.data.LocalScoresStore
import com.melneto.mstojs2.ui.PlayerBarOverlay
import java.time.Duration
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.CloudStub

/** 播放条上打开的播放列表面板（宿主为首页） */
@RunWith(RobolectricTestRunner::class)
class PlaylistSheetTest {
    private val stub = CloudStub()
    private lateinit var mc: ActivityController<MainActivity>
    private val m get() = mc.get()
    /**
     * The plain item has readable score content and an author; the secret item carries encoded
     * content, the encrypted flag and an empty author.
     */
    private val plain = PlaylistItem("a", "甲", "张三", "c4-d4-e4-f4-", false)
    private val secret = PlaylistItem("b", "乙", "", encrypted("e4-f4-g4-"), true)

    @Before fun setUp() {
        freshApp(stub)
        mc = Robolectric.buildActivity(MainActivity::class.java).setup()
        // 编辑器里放一首，播放条出现
        m.findViewById<EditText>(R.id.yuepu).setText("c5-d5-e5-f5-g5-a5-")
        // Six dashed notes keep the editor track playing for the whole test, so the bar stays
        // visible.
        m.findViewById<View>(R.id.btnPlay).performClick()
        idleMain()
    }

    @After fun tearDown() { PlayerController.stop(); idleMain(); stub.close() }

    private fun openSheet() {
        // The list button toggles the sheet, so clicking it while the sheet shows would close it.
        if (!PlayerBarOverlay.isSheetShowing()) PlayerBarOverlay.barView()!!.findViewById<View>(R.id.btnList).performClick()
        idleMain()
    }

    private fun <T : View> sheet(id: Int): T = m.findViewById(id)

    /**
     * Child index i equals item position here only because every row fits in the laid-out list.
     */
    private fun row(i: Int): View = sheet<ListView>(R.id.sheetList).getChildAt(i)

    @Test
    fun rowsPlayEditSaveAndRemove() {
        PlaylistManager.init(m)
        PlaylistManager.add(plain)
        PlaylistManager.add(secret)
        openSheet()
        // The empty author of the encrypted item is shown as a placeholder author text.
        assertEquals(listOf("播放列表", "0", "甲", "张三", "乙", "未知作者"), Start.texts(sheet(R.id.sheetRoot)))
        // 加密项不能编辑也不能保存
        row(1).findViewById<View>(R.id.itemEdit).performClick()
        row(1).findViewById<View>(R.id.itemSave).performClick()
        // Edit and save on the encrypted row have no effect: no activity starts and the local
        // score store stays empty.
        assertNull(shadowOf(m).nextStartedActivity)
        assertTrue(LocalScoresStore(m).all().isEmpty())
        row(0).findViewById<View>(R.id.itemSave).performClick()
        // The local score is keyed by name and author joined with a hyphen.
        assertEquals(mapOf("甲-张三" to plain.content), LocalScoresStore(m).all())
        assertEquals("已保存到本地乐谱：甲-张三", ShadowToast.getTextOfLatestToast())
        // 点行播放该项并关闭面板
        row(0).performClick()
        idleMain()
        assertEquals("a", PlayerController.currentTrackId())
        assertFalse(PlayerBarOverlay.isSheetShowing())
        // 点正在播的那一行只关面板，不重新开始
        PlayerController.pause()
        // Pausing first makes it visible that tapping the current row does not restart playback:
        // the state stays PAUSED.
        openSheet()
        row(0).performClick()
        assertEquals(State.PAUSED, PlayerController.currentState())
        assertFalse(PlayerBarOverlay.isSheetShowing())
        // 编辑：首页打开，内容进编辑框
        openSheet()
        row(0).findViewById<View>(R.id.itemEdit).performClick()
        assertFalse(PlayerBarOverlay.isSheetShowing())
        val edit = shadowOf(m).nextStartedActivity
        assertEquals(MainActivity::class.java.name, edit.component!!.className)
        // Delivering the captured intent through newIntent simulates the already-running home
        // screen receiving it, which loads the content into the editor.
        mc.newIntent(edit)
        assertEquals(plain.content, m.findViewById<EditText>(R.id.yuepu).text.toString())
        // 移除
        openSheet()
        row(0).findViewById<View>(R.id.itemRemove).performClick()
        idleMain()
        // After idling, removal is reflected both in the manager and in the sheet's rows.
        assertEquals(listOf("b"), PlaylistManager.all.map { it.objectId })
        assertEquals(listOf("播放列表", "0", "乙", "未知作者"), Start.texts(sheet(R.id.sheetRoot)))
    }

    @Test
    fun loopBadgePlayFromTopAndBack() {
        openSheet()
        // Playing from the top with no items shows a toast and leaves the editor track current.
        sheet<View>(R.id.sheetPlay).performClick()
        assertEquals("播放列表为空", ShadowToast.getTextOfLatestToast())
        assertTrue(sheet<View>(R.id.sheetEmpty).visibility == View.VISIBLE)
        assertEquals(PlayerController.TRACK_EDITOR, PlayerController.currentTrackId())
        val badge = sheet<android.widget.TextView>(R.id.sheetLoopBadge)
        // Three taps cycle the loop badge through three modes and end back at NONE.
        val seen = (1..3).map { sheet<View>(R.id.sheetLoop).performClick(); badge.text.toString() }
        assertEquals(listOf("≡", "1", "0"), seen)
        assertEquals(PlayerController.LoopMode.NONE, PlayerController.loopMode)
        // 从第一首播放（加密项解密后播放）
        PlaylistManager.init(m)
        PlaylistManager.add(secret)
        PlaylistManager.add(plain)
        sheet<View>(R.id.sheetPlay).performClick()
        // Playback starts from the first item even though it is encrypted; it is decoded before
        // playing.
        assertEquals("b", PlayerController.currentTrackId())
        assertEquals(State.PLAYING, PlayerController.currentState())
        // 返回键先关面板，不退出页面
        m.onBackPressedDispatcher.onBackPressed()
        assertFalse(PlayerBarOverlay.isSheetShowing())
        assertFalse(m.isFinishing)
        // 关闭的淡出途中再打开：面板回到完全可见，不是透明地挡在上面
        openSheet()
        // The sheet is reopened during its closing fade; after a second of looper time the root
        // must be fully opaque and the card back at translationY 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1f to 0f, sheet<View>(R.id.sheetRoot).alpha to sheet<View>(R.id.sheetCard).translationY)
    }
}

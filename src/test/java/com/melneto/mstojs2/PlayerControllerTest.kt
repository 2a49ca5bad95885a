/*
 * Shared helpers plus tests for PlayerController and PlaylistManager, both process-wide
 * singletons. freshPlayer and freshApp return those singletons to a starting state so tests do not
 * leak into each other; waitUntil polls a condition while draining the main looper, because the
 * player thread is real and posts its callbacks there. The tests cover transport controls, the
 * natural end under each LoopMode, dropping callbacks from replaced playback threads, and playlist
 * persistence. Timings follow TextScoreParser: in these scores each comma note lasts 800 ms and
 * each star note 100 ms.
 */
package com.melneto.mstojs2

import android.os.Looper
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.melneto.mstojs2.audio.PlayerController
import com.melneto.mstojs2.audio.PlayerController.LoopMode
import com.melneto.mstojs2.audio.PlayerController.State
import com.melneto.mstojs2.audio.PlaylistManager
import com.melneto.mstojs2.audio.PlaylistManager.PlaylistItem
import com.melneto.mstojs2.engine.TextScoreParser
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.PlayerListener

/** 单例跨测试存活：停播、复位循环，并像新进程那样让 PlaylistManager 重读 prefs */
internal fun freshPlayer() {
    PlayerController.stop()
    // loopMode is reset too, because it is a plain singleton property that would otherwise carry
    // over from an earlier test.
    PlayerController.release()
    PlayerController.loopMode = LoopMode.NONE
    // Clearing the private sp field by reflection makes the next PlaylistManager.init reread
    // shared preferences as a new process would; all is set to an empty list so no items stay in
    // memory.
    PlaylistManager::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
    PlaylistManager::class.java.getDeclaredField("all").apply { isAccessible = true }.set(null, emptyList<PlaylistItem>())
}

/** 各页测试的起点：播放器复位，云端指向 stub，跳过首页引导 */
internal fun freshApp(stub: stubs.CloudStub) {
    freshPlayer()
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    com.melneto.mstojs2.net.EndpointManager.applyRemote(app, listOf(stub.start()), null)
    // commit writes synchronously, unlike apply, so the flag that skips the home screen's
    // first-run coach is stored before any MainActivity is built.
    app.getSharedPreferences("app", 0).edit().putBoolean("coach_main_seen", true).commit()
}

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** 播放线程是真线程：边跑主线程消息边轮询 */
internal fun waitUntil(ms: Long = 8000, cond: () -> Boolean) {
    // Each round first drains the main looper so posted callbacks run, then checks cond, fails
    // once the deadline (8000 ms by default) has passed, and sleeps 15 ms to give the player
    // thread time.
    val end = System.currentTimeMillis() + ms
    while (true) {
        idleMain()
        if (cond()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(15)
    }
}

/**
 * Builds content as the MSENC: prefix followed by Base64 of the text without line breaks; the
 * tests pair such content with the encrypted flag set to true.
 */
internal fun encrypted(text: String) = "MSENC:" + Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val slow = TextScoreParser.parse("c4,d4,e4,")   // 每音 800ms
    private val short = TextScoreParser.parse("c4*d4*")     // 每音 100ms

    @Before fun setUp() = freshPlayer()
    @After fun tearDown() { PlayerController.stop(); PlayerController.loopMode = LoopMode.NONE; idleMain() }

    @Test
    fun playPauseResumeSeekToggleStop() {
        val notes = CopyOnWriteArrayList<Int>()
        PlayerController.play(ctx, slow, "慢", "s", onNote = { notes += it })
        // Note indices start at 0, so seeing 1 means the second note has started.
        waitUntil { 1 in notes }
        // Pausing in the middle of the second note rewinds to that note's start: one 800 ms note
        // comes before it, hence 800, and resume replays note 1.
        PlayerController.pause()
        assertEquals(State.PAUSED, PlayerController.currentState())
        // 第二个音中途暂停：位置停在该音开头，继续时从它重新开始
        assertEquals(800L, PlayerController.currentElapsed())
        notes.clear()
        PlayerController.resume()
        waitUntil { notes.isNotEmpty() }
        assertEquals(1, notes.first())
        PlayerController.seekToIndex(2)
        // Index 2 lies after two 800 ms notes, giving 1600, and a seek while playing keeps
        // playing.
        assertEquals(1600L, PlayerController.currentElapsed())
        assertEquals(State.PLAYING, PlayerController.currentState())
        PlayerController.toggle(ctx, "s", slow, "慢")
        assertEquals(State.PAUSED, PlayerController.currentState())
        PlayerController.toggle(ctx, "s", slow, "慢")
        assertEquals(State.PLAYING, PlayerController.currentState())
        // toggle with a different track id replaces the current track instead of pausing it.
        PlayerController.toggle(ctx, "o", short, "另一首")   // 别的曲目：换曲
        assertEquals("o", PlayerController.currentTrackId())
        PlayerController.stop()
        assertEquals(State.IDLE, PlayerController.currentState())
        // 停止时只挪位置，不开播
        PlayerController.seekToIndex(1)
        assertEquals(State.IDLE, PlayerController.currentState())
        // In the short score each note lasts 100 ms, so index 1 maps to 100 ms while the state
        // stays IDLE.
        assertEquals(100L, PlayerController.currentElapsed())
    }

    @Test
    fun naturalEndFollowsLoopMode() {
        val events = CopyOnWriteArrayList<State>()
        // The listener receives five values; only the state is recorded.
        val l = PlayerListener { s, _, _, _, _ -> events += s }
        PlayerController.addListener(l)
        // NONE：停在开头、暂停
        PlayerController.play(ctx, short, "短", "n")
        waitUntil { events.lastOrNull() == State.PAUSED }
        assertTrue(PlayerController.endedNaturally)
        assertEquals(State.PAUSED, PlayerController.currentState())
        assertEquals(0L, PlayerController.currentElapsed())
        // 被移除的监听不再收到
        PlayerController.removeListener(l)
        events.clear()
        // SINGLE：播完再从头播
        PlayerController.loopMode = LoopMode.SINGLE
        val notes = CopyOnWriteArrayList<Int>()
        PlayerController.play(ctx, short, "短", "n2", onNote = { notes += it })
        waitUntil { notes.size >= 3 }
        // Under SINGLE the two-note score repeats, so indices run 0, 1, 0, and the removed
        // listener receives nothing.
        assertEquals(listOf(0, 1, 0), notes.take(3))
        assertEquals(State.PLAYING, PlayerController.currentState())
        assertTrue(events.isEmpty())
        // ALL：播下一项（加密项先解密），到末尾回到第一项
        PlaylistManager.init(ctx)
        PlaylistManager.add(PlaylistItem("a", "甲", "", "c4*", false))
        PlaylistManager.add(PlaylistItem("b", "乙", "", encrypted("d4*"), true))
        PlayerController.loopMode = LoopMode.ALL
        PlayerController.playItem(ctx, PlaylistManager.all[0])
        // Under ALL the end of "a" starts "b", whose encoded content is decoded first, and the end
        // of "b" wraps back to "a".
        waitUntil { PlayerController.currentTrackId() == "b" }
        assertEquals("乙", PlayerController.currentTitle())
        waitUntil { PlayerController.currentTrackId() == "a" }
        // 下一项解析不了：像列表为空一样停下，不会无声地停在 PLAYING
        PlaylistManager.add(PlaylistItem("c", "丙", "", "随便写写", false))
        // An item with no playable notes is appended; when the controller reaches it after "b",
        // playback ends as if the list were exhausted, paused with "b" still current.
        waitUntil { PlayerController.endedNaturally }
        assertEquals(State.PAUSED to "b", PlayerController.currentState() to PlayerController.currentTrackId())
    }

    @Test
    fun staleThreadsStaySilent() {
        val a = CopyOnWriteArrayList<Int>()
        PlayerController.play(ctx, slow, "甲", "A", onNote = { a += it })
        waitUntil { a.isNotEmpty() }
        // 换曲后旧线程已排队的回调作废，位置只属于新曲
        val seen = a.toList()
        val b = CopyOnWriteArrayList<Int>()
        PlayerController.play(ctx, short, "乙", "B", onNote = { b += it })
        waitUntil { PlayerController.endedNaturally }
        assertEquals(seen, a.toList())
        assertEquals(listOf(0, 1), b.toList())
        assertEquals("B", PlayerController.currentTrackId())
        // 暂停/停止前一刻线程发出的 PLAYING 通知不能盖过 PAUSED / IDLE（否则播放条显示错）
        val states = CopyOnWriteArrayList<State>()
        val l = PlayerListener { s, _, _, _, _ -> states += s }
        PlayerController.addListener(l)
        // 150 rounds of play followed at once by pause (even rounds) or stop (odd rounds); after
        // idling, the last state delivered must be the requested one, never a late PLAYING from
        // the thread.
        repeat(150) {
            PlayerController.play(ctx, slow, "甲", "P$it")
            if (it % 2 == 0) PlayerController.pause() else PlayerController.stop()
            Thread.sleep(2)
            idleMain()
            assertEquals(if (it % 2 == 0) State.PAUSED else State.IDLE, states.last())
        }
        // 中途停止不算自然结束
        PlayerController.play(ctx, short, "乙", "C")
        PlayerController.stop()
        // 400 ms is longer than the roughly 200 ms the two-note score takes, so a natural end
        // would have been flagged had stop not cancelled it.
        Thread.sleep(400)
        idleMain()
        PlayerController.removeListener(l)
        assertEquals(State.IDLE, states.last())
        assertFalse(PlayerController.endedNaturally)
    }

    @Test
    fun playlistSurvivesRestart() {
        PlaylistManager.init(ctx)
        PlaylistManager.add(PlaylistItem("a", "甲", "张三", "c4*", false))
        PlaylistManager.add(PlaylistItem("b", "乙", "", "d4*", false))
        // Adding an existing objectId replaces the entry in place, so "a" keeps first position
        // under its new name.
        PlaylistManager.add(PlaylistItem("a", "甲2", "张三", "e4*", false))   // 同 objectId 原位替换
        PlaylistManager.remove("b")
        PlaylistManager.add(PlaylistItem("c", "丙", "", encrypted("f4*"), true))
        val before = PlaylistManager.all
        // freshPlayer wipes the in-memory list and the preferences handle; init then reloads from
        // storage, and the result must equal the earlier list, including the encrypted item.
        freshPlayer()
        PlaylistManager.init(ctx)
        assertEquals(before, PlaylistManager.all)
        assertEquals(listOf("甲2", "丙"), before.map { it.name })
    }
}

/*
 * Plays a parsed Score on a background worker thread, sounding each note's key codes through an
 * AudioEngine and sleeping between notes. The worker and the main thread both write state,
 * noteIndex and elapsedMs. Every start or stop bumps generation, so an older worker and its queued
 * main-thread posts stop acting. Listener notices and the onNote/onProgress callbacks are
 * delivered on the main looper. play, resume and seekToIndex all launch through startLoop, and
 * when a track ends loopMode chooses between pausing at the start, replaying it, or advancing
 * through PlaylistManager.
 */
package com.melneto.mstojs2.audio

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.melneto.mstojs2.engine.Score
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import unnamed.PlayerListener

object PlayerController {

    // 한 음의 최소 발음 시간(ms)
    private const val MIN_VOICE_MS = 100
    const val TRACK_EDITOR = "__editor__"

    enum class State { IDLE, PLAYING, PAUSED }

    // ── 루프 모드
    enum class LoopMode { NONE, ALL, SINGLE }

    // ── 내부 상태 ──
    private var engine: AudioEngine? = null
    private var appCtx: Context? = null

    @Volatile private var state: State = State.IDLE
    private var trackId: String = ""
    private var title: String = ""
    private var score: Score? = null
    @Volatile private var noteIndex: Int = 0
    @Volatile private var elapsedMs: Long = 0L
    private var totalMs: Long = 0L
    private var onNote: ((Int) -> Unit)? = null
    private var onProgress: ((Long, Long) -> Unit)? = null
    private var thread: Thread? = null
    /**
     * Each worker captures this counter at launch and acts only while it still matches; startLoop
     * and stopInternal increment it, which makes any earlier worker and its posts stale.
     */
    @Volatile private var generation: Int = 0
    // 객체 ID
    private var navObjectId: String = ""

    // endedNaturally — 곡이 자연 종료된 경우 true (사용자 정지 시 false)
    @Volatile var endedNaturally: Boolean = false

    // ── 상태 콜백
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write list lets listeners be added or removed while a posted notify is iterating
     * it.
     */
    private val listeners = CopyOnWriteArrayList<PlayerListener>()

    fun addListener(l: PlayerListener) = listeners.add(l)
    fun removeListener(l: PlayerListener) = listeners.remove(l)

    // ── 루프 모드 ──
    @Volatile var tiluSpeed: Int = 75
    var loopMode: LoopMode = LoopMode.NONE
    private var currentIndex: Int = -1
    private var playCtx: Context? = null

    /**
     * Title, trackId and totalMs are read at call time, so the posted listener call reports the
     * values as of posting even if play changes them before it runs.
     */
    private fun notify(state: State = this.state, elapsed: Long = elapsedMs) {
        val t = title
        val id = trackId
        val total = totalMs
        mainHandler.post {
            listeners.forEach { it.onStateChanged(state, t, id, elapsed, total) }
        }
    }

    // ── 초기화 ──

    fun prepare(ctx: Context) {
        // PlaylistManager.init runs on every call, but the engine is built only once, so repeated
        // prepare calls keep the same AudioEngine.
        PlaylistManager.init(ctx.applicationContext ?: ctx)
        if (engine == null) {
            appCtx = ctx.applicationContext
            engine = AudioEngine(appCtx!!).also { AudioEngine.setInstance(it) }
        }
    }

    fun getEngine(ctx: Context? = null): AudioEngine {
        // Needs either a context or an earlier prepare; with neither, appCtx!! throws.
        if (engine == null) prepare(ctx ?: appCtx!!)
        return engine!!
    }

    val currentState: State get() = state
    fun currentState(): State = state
    fun currentTrackId(): String = trackId
    fun currentAuthor(): String = authorName
    fun currentObjectId(): String = navObjectId
    fun currentElapsed(): Long = elapsedMs
    fun currentTotal(): Long = totalMs
    fun currentTitle(): String = title

    // ── 루프 모드 ──
    fun cycleLoopMode(): LoopMode {
        // Each call advances one step: NONE to ALL, ALL to SINGLE, SINGLE back to NONE.
        loopMode = when (loopMode) {
            LoopMode.NONE   -> LoopMode.ALL
            LoopMode.ALL    -> LoopMode.SINGLE
            LoopMode.SINGLE -> LoopMode.NONE
        }
        return loopMode
    }
    /**
     * true maps to SINGLE; setting false from ALL also drops to NONE.
     */
    var loop: Boolean
        get() = loopMode == LoopMode.SINGLE
        set(v) { loopMode = if (v) LoopMode.SINGLE else LoopMode.NONE }

    fun isActive(track: String): Boolean = state != State.IDLE && trackId == track

    // ── 재생 제어 ──

    /**
     * 재생 시작. 동일 악보가 일시정지 중이면 이어서 재생.
     */
    fun play(
        ctx: Context,
        score: Score,
        title: String,
        trackId: String,
        startIndex: Int = 0,
        onNote: ((Int) -> Unit)? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
        author: String = "",
        objectId: String = ""
    ) {
        prepare(ctx)

        // 같은 곡 일시정지 → 이어서
        if (state == State.PAUSED && this.trackId == trackId && this.score == score) {
            resume()
            return
        }

        stopInternal()

        this.score = score
        this.title = title
        this.trackId = trackId
        this.authorName = author
        this.navObjectId = objectId
        this.onNote = onNote
        this.onProgress = onProgress
        this.totalMs = score.totalMs
        // Clamped into the note range, e.g. startIndex 50 on a 10-note score becomes 9; elapsedMs
        // then starts from that note's entry in starts, or 0 if starts is shorter.
        this.noteIndex = startIndex.coerceIn(0, score.notes.lastIndex)
        this.elapsedMs = if (noteIndex in score.starts.indices) score.starts[noteIndex] else 0L

        startLoop()
    }

    private var authorName: String = ""

    // ── PlaylistManager 아이템 재생 (자동 루프 체인용) ──
    fun playItem(ctx: Context, item: PlaylistManager.PlaylistItem) {
        playCtx = ctx
        // May be -1 when the item is not in the list; the ALL loop then continues from index 0.
        currentIndex = PlaylistManager.indexOf(item.objectId)
        val raw = com.melneto.mstojs2.engine.ScoreInfo.let {
            if (it.isEncrypted(item.content)) it.decrypt(item.content) else item.content
        }
        val converted = com.melneto.mstojs2.engine.ScoreInfo.maybeConvert(raw)
        val final = converted ?: raw
        // A parse failure returns without touching playback state; the ALL loop relies on this to
        // detect an item that did not start.
        val score = runCatching {
            com.melneto.mstojs2.engine.TextScoreParser.parse(final)
        }.getOrNull() ?: return
        play(ctx, score, item.name, item.objectId,
            author = item.author, objectId = item.objectId)
    }

    fun toggle(
        ctx: Context,
        trackId: String,
        score: Score,
        title: String,
        onNote: ((Int) -> Unit)? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
        author: String = "",
        objectId: String = ""
    ) {
        // A different or idle track starts fresh; the active one flips between pause and resume.
        if (!isActive(trackId)) {
            play(ctx, score, title, trackId, onNote = onNote, onProgress = onProgress,
                author = author, objectId = objectId)
            return
        }
        when (state) {
            State.PLAYING -> pause()
            State.PAUSED -> resume()
            else -> {}
        }
    }

    fun togglePauseResume() {
        when (state) {
            State.PLAYING -> pause()
            State.PAUSED -> resume()
            else -> {}
        }
    }

    fun pause() {
        if (state != State.PLAYING) return
        // State changes before the interrupt so the worker's loop and end-of-track check see
        // PAUSED and skip the loop-mode handling; noteIndex and elapsedMs keep the position for
        // resume.
        state = State.PAUSED
        endedNaturally = false
        thread?.interrupt()
        engine?.stopAll()
        notify()
    }

    fun resume() {
        if (state != State.PAUSED) return
        startLoop()
    }

    fun stop() {
        stopInternal()
        // Unlike pause, stop drops the callbacks and the author and object ids.
        onNote = null
        onProgress = null
        this.authorName = ""
        this.navObjectId = ""
        endedNaturally = false
        notify(State.IDLE, 0L)
    }

    fun seekToIndex(idx: Int) {
        val s = score ?: return
        // Clamped the same way as in play.
        noteIndex = idx.coerceIn(0, s.notes.lastIndex)
        elapsedMs = if (noteIndex in s.starts.indices) s.starts[noteIndex] else 0L
        // When PAUSED, stopInternal sets IDLE and startLoop then sets PLAYING, so seeking while
        // paused also starts playback.
        if (state != State.IDLE) {
            stopInternal()
            startLoop()
        }
    }

    fun playNow(idx: Int): Unit? = engine?.play(idx)
    fun stopAllNow(): Unit? = engine?.stopAll()
    fun playNoteNow(keyIndex: Int, durationMs: Int): Unit? = engine?.playNote(keyIndex, durationMs)

    fun release() {
        stopInternal()
        engine?.release()
        engine = null
        AudioEngine.setInstance(null)
    }

    // ── 내부 루프 ──

    private fun startLoop() {
        // The locals i and et hold the worker's own position; it writes them back to the shared
        // fields only while its generation is current.
        val s = score ?: return
        val total = totalMs
        var i = noteIndex
        var et = elapsedMs
        generation++
        val gen = generation
        state = State.PLAYING
        endedNaturally = false
        notify()

        val t = Thread {
            // Ends at the last note, when a newer generation starts, or when state leaves PLAYING.
            while (i < s.notes.size && gen == generation && state == State.PLAYING) {
                val n = s.notes[i]

                // 바인드 — 메인 스레드에서 UI 업데이트
                this.noteIndex = i
                this.elapsedMs = et
                onNote?.let { cb ->
                    val idx = i
                    mainHandler.post { if (gen == generation) cb(idx) }
                }
                onProgress?.let { cb ->
                    val e = et
                    mainHandler.post { if (gen == generation) cb(e, total) }
                }
                // Like onNote, a notice that arrives after pause, stop or a newer loop is dropped.
                val pos = et
                mainHandler.post { if (gen == generation && state == State.PLAYING) notify(State.PLAYING, pos) }

                // A note sounds at least 100 ms even if the next one starts sooner, e.g. sleepMs
                // 40 gives a 100 ms voice with the next note 40 ms later.
                val voiceMs = max(n.sleepMs, MIN_VOICE_MS)
                for (code in n.keyCodes) engine?.playKeyCode(code, voiceMs)

                try {
                    Thread.sleep(n.sleepMs.toLong())
                } catch (e: InterruptedException) {
                    // An interrupt from pause keeps the generation, so sound is cut here; after
                    // stopInternal the generation has already moved and stopInternal silences the
                    // engine itself.
                    if (gen == generation) engine?.stopAll()
                    break
                }
                et += n.sleepMs
                i++
                if (gen == generation) {
                    this.noteIndex = i
                    this.elapsedMs = et
                }
            }

            // Reached only at the natural end of the notes for the current worker; a pause or stop
            // skips all loop-mode handling.
            if (gen == generation && state == State.PLAYING) {
                thread = null
                engine?.stopAll()
                when (loopMode) {
                    LoopMode.NONE -> {
                        // stop() 호출 없이 PAUSED 전환
                        endAtStart()
                        mainHandler.post {
                            if (gen == generation) notify(State.PAUSED, total)
                        }
                    }
                    LoopMode.ALL -> {
                        val all = PlaylistManager.all
                        val ctx = playCtx ?: appCtx
                        if (all.isEmpty() || ctx == null) {
                            endAtStart()
                            mainHandler.post {
                                if (gen == generation) notify(State.PAUSED, total)
                            }
                            return@Thread
                        }
                        // Wraps around, e.g. currentIndex 2 with 3 items gives 0, and -1 gives 0.
                        val nextIdx = if (currentIndex < 0) 0 else (currentIndex + 1) % all.size
                        currentIndex = nextIdx
                        // On the main thread, like stop and pause, so one pressed as the track
                        // ends wins. A next item that doesn't parse ends as an empty list does.
                        mainHandler.post {
                            if (gen != generation || state != State.PLAYING) return@post
                            playItem(ctx, all[nextIdx])
                            // A started item bumps generation; an unchanged one means it didn't parse.
                            if (gen == generation) {
                                endAtStart()
                                notify(State.PAUSED, total)
                            }
                        }
                    }
                    LoopMode.SINGLE -> {
                        // Rewound here so the posted startLoop begins from the first note.
                        noteIndex = 0
                        elapsedMs = 0L
                        // The fresh worker starts on the main thread, like stop and pause, so one
                        // pressed as the track ends wins. Its new generation makes this thread's
                        // remaining posts stale.
                        mainHandler.post { if (gen == generation && state == State.PLAYING) startLoop() }
                    }
                }
            }
        }
        t.start()
        thread = t
    }

    /** 자연 종료: 처음 위치에서 PAUSED 로 멈춘다 */
    private fun endAtStart() {
        // Leaves the player PAUSED at the first note, so a later resume replays from the start;
        // endedNaturally separates this from a user pause.
        state = State.PAUSED
        endedNaturally = true
        noteIndex = 0
        elapsedMs = 0L
    }

    private fun stopInternal() {
        // Bumped before the interrupt so the interrupted worker already sees itself as stale.
        generation++
        thread?.interrupt()
        thread = null
        engine?.stopAll()
        state = State.IDLE
    }
}

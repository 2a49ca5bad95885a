/*
 * Plays notes as synthesized sine tones: playNote builds a PCM buffer with tone, writes it into a
 * new static-mode AudioTrack and starts it. Each live track is kept in a CopyOnWriteArrayList. A
 * main-looper handler releases each track shortly after its duration. stopAll and release take
 * tracks out of the same list, so each track is released only once. current is a process-wide
 * handle to the active engine.
 */
package com.melneto.mstojs2.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * 简易音源：每个音用一条静态 AudioTrack 播放一段正弦波（C 大调白键，键码 1 = c4）。
 * playKeyCode 由播放线程调用，stopAll 可在任意线程调用；播完的音轨在主线程延时释放。
 */
class AudioEngine(ctx: Context) {

    companion object {
        private const val RATE = 44100
        private const val DEFAULT_MS = 400
        private const val AMP = 0.3
        /**
         * Semitone offsets of the seven white keys in one octave, starting from C.
         */
        private val SEMI = intArrayOf(0, 2, 4, 5, 7, 9, 11)

        /** 当前使用中的引擎（PlayerController 设置，释放时置 null）。 */
        @Volatile var current: AudioEngine? = null
            private set

        fun setInstance(engine: AudioEngine?) { current = engine }
    }

    private val tracks = CopyOnWriteArrayList<AudioTrack>()
    private val handler = Handler(Looper.getMainLooper())

    /** 键码从 1 开始（1 = c4，8 = c5，15 = c6）。 */
    fun playKeyCode(code: Int, ms: Int) = playNote(code - 1, ms)

    /** 键序号从 0 开始。 */
    fun playNote(keyIndex: Int, ms: Int) {
        val pcm = tone(keyIndex, ms)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size)
            .build()
        // In static mode, the whole buffer is written before play.
        track.write(pcm, 0, pcm.size)
        track.play()
        tracks.add(track)
        // 播完后释放；已被 stopAll 取走的音轨 remove 返回 false，不会重复释放
        handler.postDelayed({ if (tracks.remove(track)) track.release() }, ms + 100L)
    }

    /** 点按单键，固定时长。 */
    fun play(idx: Int) = playNote(idx, DEFAULT_MS)

    fun stopAll() {
        for (t in tracks) {
            // A true result from remove claims the track, so a delayed release and stopAll can't
            // both release it; iterating the copy-on-write list is not disturbed by these
            // removals.
            if (tracks.remove(t)) {
                runCatching { t.stop() }
                t.release()
            }
        }
    }

    fun release() {
        // Pending delayed releases are cancelled first, then stopAll releases every remaining
        // track itself.
        handler.removeCallbacksAndMessages(null)
        stopAll()
    }

    // 白键序号 → 频率；ms 毫秒的 16 位单声道 PCM，起音 5ms、指数衰减、末尾 20ms 淡出
    private fun tone(keyIndex: Int, ms: Int): ByteArray {
        // floorDiv and floorMod also handle negative indexes. For example, keyIndex 9 gives octave
        // 1 and degree 2, so 12 + 4 = 16 semitones; keyIndex -1 gives -12 + 11 = -1.
        val semi = 12 * Math.floorDiv(keyIndex, 7) + SEMI[Math.floorMod(keyIndex, 7)]
        // Equal temperament from c4 at 261.63 Hz; 16 semitones gives about 659 Hz.
        val freq = 261.63 * 2.0.pow(semi / 12.0)
        // Sample count, so 400 ms gives 17640 samples; an ms value below 1 is raised to 1.
        val n = RATE * ms.coerceAtLeast(1) / 1000
        val attack = RATE * 5 / 1000
        val fade = RATE * 20 / 1000
        val out = ByteArray(n * 2)
        for (i in 0 until n) {
            var env = exp(-4.0 * i / n)
            if (i < attack) env *= i.toDouble() / attack
            // A linear fade over the last 20 ms (882 samples) brings the tail down to near zero.
            env *= min(1.0, (n - i).toDouble() / fade)
            val v = (sin(2 * PI * freq * i / RATE) * env * AMP * Short.MAX_VALUE).toInt()
            // Little-endian 16-bit: the low byte is written first, then the high byte.
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
        }
        return out
    }
}

/*
 * Decodes an in-memory audio file to WAV bytes: a MediaDataSource exposes the bytes to
 * MediaExtractor, and the first audio track feeds a MediaCodec decoder. A single loop alternates
 * between queuing input and draining output, and the collected PCM is wrapped in a WAV header.
 * Sample rate and channel count start from the track format and are replaced if the decoder
 * reports a new output format. Progress is reported as 0..99 while input is queued, then 100 once
 * decoding ends.
 */
package com.melneto.mstojs2.audio

import android.media.MediaCodec
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 用系统 MediaExtractor/MediaCodec 把音频文件字节解码为 16 位 PCM WAV 字节。
 * 取第一条音轨，保持原采样率与声道数；onProgress 回调 0..100。
 */
object AndroidAudioDecoder {

    /**
     * Each dequeue call waits up to 10 ms, so the loop keeps polling both sides rather than
     * blocking on one.
     */
    private const val TIMEOUT_US = 10_000L

    fun decodeToWav(bytes: ByteArray, fileName: String?, onProgress: (Int) -> Unit = {}): ByteArray {
        val extractor = MediaExtractor()
        extractor.setDataSource(object : MediaDataSource() {
            override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                // -1 signals end of data to the extractor.
                if (position >= bytes.size) return -1
                // Clamps the read to what remains; for example, 1000 bytes at position 900 with
                // size 4096 copies 100 bytes.
                val n = minOf(size.toLong(), bytes.size - position).toInt()
                System.arraycopy(bytes, position.toInt(), buffer, offset, n)
                return n
            }
            override fun getSize(): Long = bytes.size.toLong()
            override fun close() {}
        })
        // Picks the first track whose MIME type starts with audio/. If there is none, the
        // extractor is released before the IllegalArgumentException is thrown.
        val track = (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        } ?: run { extractor.release(); throw IllegalArgumentException("未找到音轨：${fileName ?: ""}") }
        extractor.selectTrack(track)
        val format = extractor.getTrackFormat(track)
        var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        // A missing duration disables progress updates until the final 100.
        val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L

        val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        val pcm = ByteArrayOutputStream()
        try {
            codec.configure(format, null, null, 0)
            codec.start()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var lastPct = -1
            while (true) {
                if (!inputDone) {
                    val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIdx >= 0) {
                        val n = extractor.readSampleData(codec.getInputBuffer(inIdx)!!, 0)
                        // A negative read means no more samples: one empty buffer flagged
                        // END_OF_STREAM is queued, and no more input is requested after that.
                        if (n < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // 进度按已送入解码器的时间戳计算，解码完成时才报 100
                            if (durationUs > 0) {
                                // Percent of the duration reached by this sample, capped at 99;
                                // for example, sampleTime 3 s of 12 s gives 25. A repeated value
                                // is not reported again.
                                val pct = (extractor.sampleTime * 100 / durationUs).toInt().coerceIn(0, 99)
                                if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                            }
                            // sampleTime is read before advance, so it is this sample's own
                            // timestamp.
                            codec.queueInputBuffer(inIdx, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // 解码器实际输出的采样率/声道数可能与容器声明不同，以输出格式为准
                    rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIdx >= 0) {
                    // Buffers of size zero, such as a bare end-of-stream marker, are released
                    // without writing anything.
                    if (info.size > 0) {
                        val buf = codec.getOutputBuffer(outIdx)!!
                        val chunk = ByteArray(info.size)
                        // Reading starts at info.offset, and get fills chunk with exactly
                        // info.size bytes.
                        buf.position(info.offset)
                        buf.get(chunk)
                        pcm.write(chunk)
                    }
                    // Every dequeued output buffer is handed back to the codec so the decoder
                    // doesn't run out of output buffers.
                    codec.releaseOutputBuffer(outIdx, false)
                    // The loop ends only when the decoder passes the end-of-stream flag on an
                    // output buffer.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            codec.stop()
        } finally {
            // Runs even when decoding throws, so the codec and extractor are freed on both paths.
            codec.release()
            extractor.release()
        }
        onProgress(100)
        return wav(pcm.toByteArray(), rate, channels)
    }

    // 44 字节 RIFF/WAVE 头 + 16 位小端 PCM
    private fun wav(pcm: ByteArray, rate: Int, channels: Int): ByteArray {
        // Two bytes per sample per channel, so stereo gives 4.
        val blockAlign = channels * 2
        return ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size is 36 plus the data length, which is the total size of 44 + pcm minus
            // the 8 bytes of the RIFF tag and size field.
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            // A 16-byte fmt chunk, format 1 for uncompressed PCM, then the channel count.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort())
            // Byte rate is rate × blockAlign, so 44100 Hz stereo gives 176400; 16 bits per sample
            // follows.
            putInt(rate); putInt(rate * blockAlign); putShort(blockAlign.toShort()); putShort(16)
            put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()
    }
}

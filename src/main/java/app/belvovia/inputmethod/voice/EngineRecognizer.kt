/*
 * Captures 16 kHz mono PCM from the microphone on a background thread and hands it to the Engine,
 * which does the recognition. start() opens the engine session, launches the capture thread and
 * schedules a repeating poll. Each chunk read is posted to the main looper, so voiceFeed, level
 * callbacks and pollVoice all run there. The volatile recording flag links the capture loop, those
 * posts and finish/stop: clearing it ends the loop and makes queued chunks be dropped. The poll
 * reschedules itself until stop() clears the listener.
 */
package app.belvovia.inputmethod.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import app.belvovia.inputmethod.core.Engine
import kotlin.concurrent.thread
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 端上语音识别：麦克风采集在本类（系统 API），识别交给 Engine——
 * 音频分块喂进去，partial/final 轮询取出。
 */
class EngineRecognizer(private val engine: Engine) : VoiceRecognizer {

    private val main = Handler(Looper.getMainLooper())
    private var listener: VoiceRecognizer.Listener? = null

    /**
     * Written on the caller's thread and read by the capture thread, so it must be volatile for
     * the loop to see finish or stop.
     */
    @Volatile
    private var recording = false

    override val available: Boolean get() = engine.voiceAvailable
    override val needsMicrophone: Boolean = true

    override fun start(listener: VoiceRecognizer.Listener) {
        this.listener = listener
        // The engine session is opened before any chunk can be fed.
        engine.voiceStart(SAMPLE_RATE)
        recording = true
        thread(name = "belvovia-voice-record") {
            val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
            val record = runCatching {
                // CHUNK * 2 is 3200 bytes, one 100 ms chunk of 16-bit samples, so the buffer holds
                // at least one chunk.
                AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, CHANNEL, ENCODING, maxOf(minSize, CHUNK * 2))
            }.getOrNull()
            // Construction may throw or leave the recorder uninitialized; either way it is
            // released and the error is reported on the main thread.
            if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
                record?.release()
                main.post { fail("麦克风打不开") }
                return@thread
            }
            record.startRecording()
            val buffer = ShortArray(CHUNK)
            while (recording) {
                val read = record.read(buffer, 0, buffer.size)
                // A negative read is an error code. The loop ends, the recorder is still stopped
                // and released, and a session not yet finished or cancelled reports the error.
                if (read < 0) {
                    main.post { if (recording) fail("麦克风读取出错") }
                    break
                }
                if (read == 0) continue
                // The shared buffer is overwritten by the next read while this post is still
                // queued, so each chunk is copied.
                val chunk = buffer.copyOf(read)
                val levels = levels(chunk)
                main.post {
                    // Chunks queued before finish or cancel are dropped rather than fed.
                    if (!recording) return@post
                    engine.voiceFeed(chunk)
                    levels.forEach { this@EngineRecognizer.listener?.onLevel(it) }
                }
            }
            record.stop()
            record.release()
        }
        main.postDelayed(poll, POLL_MS)
    }

    /**
     * Only the first call reaches the engine; the listener and poll stay in place so the final
     * result can still arrive.
     */
    override fun finish() {
        if (!recording) return
        recording = false
        engine.voiceFinish()
    }

    /**
     * Unlike fail(), no listener callback is made.
     */
    override fun cancel() {
        engine.voiceCancel()
        stop()
    }

    /**
     * Any kind other than "partial" or "final" is treated as an error, with its text as the
     * message; stop() runs first, so polling ends and later callbacks are not made.
     */
    private val poll = object : Runnable {
        override fun run() {
            val l = listener ?: return
            val result = engine.pollVoice()
            if (result != null) {
                val (kind, text) = result
                when (kind) {
                    "partial" -> l.onPartial(text)
                    "final" -> {
                        stop()
                        l.onFinal(text)
                    }
                    else -> {
                        stop()
                        l.onError(text)
                    }
                }
            }
            if (listener != null) main.postDelayed(this, POLL_MS)
        }
    }

    /**
     * Does nothing once the session has already stopped.
     */
    private fun fail(message: String) {
        val l = listener ?: return
        engine.voiceCancel()
        stop()
        l.onError(message)
    }

    private fun stop() {
        recording = false
        main.removeCallbacks(poll)
        listener = null
    }

    /** 分片能量 → 0..1 电平（线性映射自 -55dB..-15dB）。 */
    private fun levels(samples: ShortArray): List<Float> {
        val out = mutableListOf<Float>()
        // A 1600-sample chunk gives five 320-sample slices, so five levels per chunk; a shorter
        // last slice is averaged over its own length.
        for (start in samples.indices step SLICE) {
            val end = minOf(start + SLICE, samples.size)
            var sum = 0.0
            for (i in start until end) {
                val v = samples[i].toDouble()
                sum += v * v
            }
            val rms = sqrt(sum / (end - start)) / Short.MAX_VALUE
            // Silence would give log10(0), so it maps to QUIET_DB and level 0.
            val db = if (rms <= 0.0) QUIET_DB else 20 * log10(rms)
            // An RMS of 0.01 is −40 dB, giving (−40 + 55) / 40 = 0.375.
            out.add(((db - QUIET_DB) / (LOUD_DB - QUIET_DB)).toFloat().coerceIn(0f, 1f))
        }
        return out
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val CHUNK = 1_600 // 100ms
        const val POLL_MS = 100L
        const val SLICE = 320 // ~20ms 电平分片
        const val QUIET_DB = -55.0
        const val LOUD_DB = -15.0
    }
}

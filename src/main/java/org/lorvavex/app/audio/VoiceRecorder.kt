package org.lorvavex.app.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File

/**
 * Records a voice message to an AAC file in the cache with [MediaRecorder]. [recording] is true
 * between [start] and [stop]/[cancel]; [level] is the last sampled loudness in 0..1.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()
    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level.asStateFlow()

    /** Starts recording; false when the microphone can't be had. */
    fun start(): Boolean {
        if (recorder != null) return false
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        return runCatching {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
        }.fold(
            onSuccess = {
                recorder = r
                file = out
                startedAt = SystemClock.elapsedRealtime()
                _recording.value = true
                true
            },
            onFailure = {
                r.release()
                out.delete()
                false
            },
        )
    }

    /** Reads the loudness since the last sample into [level]. */
    fun sampleLevel() {
        val amplitude = runCatching { recorder?.maxAmplitude ?: 0 }.getOrDefault(0)
        _level.value = (amplitude / 32767f).coerceIn(0f, 1f)
    }

    /** Ends the recording: the file and its length in seconds, or null when nothing was kept. */
    fun stop(): Pair<File, Double>? {
        val r = recorder ?: return null
        val out = file
        file = null
        val seconds = (SystemClock.elapsedRealtime() - startedAt) / 1000.0
        val ok = runCatching { r.stop() }.isSuccess
        release()
        if (!ok || out == null || !out.exists()) {
            out?.delete()
            return null
        }
        return out to seconds
    }

    /** Ends the recording and deletes its file. */
    fun cancel() {
        recorder?.let { runCatching { it.stop() } }
        release()
        file?.delete()
        file = null
    }

    private fun release() {
        recorder?.release()
        recorder = null
        _recording.value = false
        _level.value = 0f
    }
}

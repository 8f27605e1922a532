package org.lorvavex.app.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Renders a trimmed story video into a 720x1280 .mp4.
 *
 * If the first export is larger than the size limit it is retried once at a
 * lower bitrate. The reported duration is read back from the finished file
 * itself, falling back to the requested trim length.
 */
object StoryVideoComposer {
    /**
     * This is the video bitrate in bits per second. At 60 s it comes to about 22.5 MB of video,
     * before audio and container overhead.
     */
    const val BITRATE = 3_000_000

    /** Fallback bitrate when the first attempt overshoots the size budget. */
    const val FALLBACK_BITRATE = 1_600_000

    /** Largest accepted output file in bytes (45 MiB). */
    private const val MAX_FILE_BYTES = 47_185_920L

    sealed interface Result {
        data class Done(val file: File, val seconds: Double) : Result

        /**
         * tooHeavy is true only when the file is still over MAX_FILE_BYTES after the fallback
         * retry. Every other failure reports false.
         */
        data class Failed(val tooHeavy: Boolean) : Result
    }

    /**
     * Trim (0..trimEndSeconds) + optional mute + scale to 720x1280 +
     * optional overlay, re-encoded via Media3 Transformer. trimEndSeconds is
     * clamped to 60s.
     */
    suspend fun compose(
        context: Context,
        source: Uri,
        trimEndSeconds: Double,
        muted: Boolean,
        overlay: Bitmap?,
    ): Result {
        // Only the upper end is clamped, so 90.5 becomes 60.0 while smaller values pass through
        // unchanged.
        val end = trimEndSeconds.coerceAtMost(60.0)

        var file =
            export(context, source, end, muted, overlay, BITRATE) ?: return Result.Failed(tooHeavy = false)
        // Retry once at a lower bitrate when the first export is over the size limit.
        if (file.length() > MAX_FILE_BYTES) {
            // The oversized first file is deleted before the retry, because the retry writes to a
            // new file.
            file.delete()
            file =
                export(context, source, end, muted, overlay, FALLBACK_BITRATE)
                    ?: return Result.Failed(tooHeavy = false)
        }
        // This check is reached after either attempt. Failing here means even the fallback bitrate
        // was over the limit, so tooHeavy is set.
        if (file.length() > MAX_FILE_BYTES) {
            file.delete()
            return Result.Failed(tooHeavy = true)
        }
        // If the duration cannot be read from the file, the clamped trim end is reported instead.
        val duration = durationSeconds(context, file) ?: end
        return Result.Done(file, duration)
    }

    /** One Transformer export on the main thread, suspended until the
     *  Listener reports back. Returns null on any failure. */
    private suspend fun export(
        context: Context,
        source: Uri,
        endSeconds: Double,
        muted: Boolean,
        captionOverlay: Bitmap?,
        videoBitrate: Int,
    ): File? {
        val output = StoryFiles.new(context, "mp4")
        val ok =
            withContext(Dispatchers.Main) {
                // The Transformer is built, started and cancelled on the main thread. Its Listener
                // callbacks arrive on that same thread.
                suspendCancellableCoroutine<Boolean> { continuation ->
                    val mediaItem =
                        MediaItem
                            .Builder()
                            .setUri(source)
                            .setClippingConfiguration(
                                MediaItem.ClippingConfiguration
                                    .Builder()
                                    .setEndPositionMs((endSeconds * 1000.0).toLong())
                                    .build(),
                            ).build()

                    val effects =
                        buildList<Effect> {
                            // Effects run in list order. The overlay is therefore drawn onto the
                            // frame after it has been scaled to 720x1280.
                            add(Presentation.createForWidthAndHeight(720, 1280, Presentation.LAYOUT_SCALE_TO_FIT))
                            if (captionOverlay != null) {
                                add(
                                    OverlayEffect(
                                        ImmutableList.of<TextureOverlay>(
                                            BitmapOverlay.createStaticBitmapOverlay(captionOverlay),
                                        ),
                                    ),
                                )
                            }
                        }
                    val editedItem =
                        EditedMediaItem
                            .Builder(mediaItem)
                            .setRemoveAudio(muted)
                            .setEffects(Effects(ImmutableList.of(), effects))
                            .build()

                    val transformer =
                        Transformer
                            .Builder(context)
                            .setVideoMimeType(MimeTypes.VIDEO_H264)
                            .setAudioMimeType(MimeTypes.AUDIO_AAC)
                            .setEncoderFactory(
                                DefaultEncoderFactory
                                    .Builder(context)
                                    .setRequestedVideoEncoderSettings(
                                        VideoEncoderSettings.Builder().setBitrate(videoBitrate).build(),
                                    ).build(),
                            ).addListener(
                                object : Transformer.Listener {
                                    override fun onCompleted(
                                        composition: Composition,
                                        exportResult: ExportResult,
                                    ) {
                                        // The isActive check makes sure the continuation is
                                        // resumed at most once, even after it has been cancelled
                                        // or if a callback arrives late.
                                        if (continuation.isActive) continuation.resume(true)
                                    }

                                    override fun onError(
                                        composition: Composition,
                                        exportResult: ExportResult,
                                        exportException: ExportException,
                                    ) {
                                        // Any export error is turned into false here. The caller
                                        // then deletes the output file and returns null.
                                        if (continuation.isActive) continuation.resume(false)
                                    }
                                },
                            ).build()

                    // If the coroutine is cancelled, the running export is stopped and its partial
                    // output is removed. Errors from cancel() are ignored so that the cancellation
                    // itself still completes.
                    continuation.invokeOnCancellation {
                        try {
                            transformer.cancel()
                        } catch (e: Throwable) {
                        }
                        output.delete()
                    }
                    try {
                        transformer.start(editedItem, output.absolutePath)
                    } catch (e: Throwable) {
                        // If start() throws synchronously, no Listener callback will come, so the
                        // continuation is resumed here to avoid suspending forever.
                        if (continuation.isActive) continuation.resume(false)
                    }
                }
            }
        // A reported success still counts as a failure when the file is missing or empty. Any
        // partial output is removed.
        if (!ok || !output.exists() || output.length() == 0L) {
            output.delete()
            return null
        }
        return output
    }

    /** Real duration of a finished file, read from the file itself. */
    fun durationSeconds(context: Context, file: File): Double? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            val ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The metadata value is a string of milliseconds, so "12345" becomes 12.345 seconds.
            ms?.toDoubleOrNull()?.div(1000.0)
        } catch (e: Throwable) {
            null
        } finally {
            // A failure to release is ignored so it cannot replace the returned value.
            runCatching { retriever.release() }
        }
    }

    /** Duration of a gallery uri, before any trimming happens. */
    fun sourceSeconds(context: Context, source: Uri): Double? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, source)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull()?.div(1000.0)
        } catch (e: Throwable) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** Copies a gallery video uri to a local file; null on any failure. */
    suspend fun copyFromGallery(context: Context, source: Uri): File? =
        withContext(Dispatchers.IO) {
            var created: File? = null
            try {
                val output = StoryFiles.new(context, "mp4")
                created = output
                // A null stream from the resolver makes the whole call return null.
                context.contentResolver.openInputStream(source)?.use { input ->
                    output.outputStream().use { out -> input.copyTo(out) }
                } ?: run {
                    output.delete()
                    return@withContext null
                }
                output
            } catch (e: Throwable) {
                created?.delete()
                null
            }
        }
}

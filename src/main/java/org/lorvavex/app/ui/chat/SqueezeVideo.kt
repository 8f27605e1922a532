package org.lorvavex.app.ui.chat

import android.content.Context
import android.graphics.Matrix
import android.net.Uri
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Size
import androidx.media3.effect.MatrixTransformation
import androidx.media3.effect.Presentation
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.google.common.collect.ImmutableList
import java.io.File
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Re-encodes [source] to [out] with a Media3 Transformer as H.264 video at
 * [bitrate] with AAC audio, scaled to fit [box] (width, height) when one is
 * given. A null [box] re-encodes by bitrate only. The transformer is kept in
 * [running] and polled for progress, reported through [onPercent]. Suspends
 * until the export finishes (true) or fails (false).
 */
suspend fun CoroutineScope.squeezeVideo(
    running: Ref.ObjectRef<Transformer?>,
    onPercent: (Int) -> Unit,
    box: Pair<Int, Int>?,
    source: Uri,
    context: Context,
    bitrate: Int,
    out: File,
): Boolean {
    // Polling loops until cancelled; the finally block stops it.
    val poll = launch { watchTransformProgress(this, running, onPercent) }
    return try {
        suspendCancellableCoroutine { cont ->
            val effects = if (box != null) {
                // Keeps aspect ratio inside w by h; 1920x1080 into (1280, 1280) becomes 1280x720.
                // SCALE_TO_FIT alone pads the frame out to w by h, so the size asked of it is the
                // input frame scaled to fit the box.
                val (w, h) = box
                listOf<Effect>(
                    object : MatrixTransformation {
                        private lateinit var fit: Presentation

                        override fun configure(inputWidth: Int, inputHeight: Int): Size {
                            val scale = minOf(w.toFloat() / inputWidth, h.toFloat() / inputHeight)
                            fit = Presentation.createForWidthAndHeight(
                                Math.round(inputWidth * scale), Math.round(inputHeight * scale), Presentation.LAYOUT_SCALE_TO_FIT,
                            )
                            return fit.configure(inputWidth, inputHeight)
                        }

                        override fun getMatrix(presentationTimeUs: Long): Matrix = fit.getMatrix(presentationTimeUs)
                    },
                )
            } else {
                emptyList()
            }
            val item = EditedMediaItem.Builder(MediaItem.fromUri(source))
                .setEffects(Effects(/* audioProcessors= */ ImmutableList.of(), /* videoEffects= */ effects))
                .build()
            // Output is always H.264 video and AAC audio, whatever the source codecs.
            val transformer = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC)
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(context).setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(bitrate).build(),
                    ).build(),
                )
                .addListener(TransformerResumeListener(cont))
                .build()
            // Published before start so the poller can read progress as soon as export begins.
            running.element = transformer
            // Cancel the export when this coroutine is cancelled.
            cont.invokeOnCancellation(TransformerCancelHandler(this, transformer))
            // A start that throws resolves to false; isActive skips a continuation already
            // cancelled.
            runCatching { transformer.start(item, out.absolutePath) }
                .onFailure { if (cont.isActive) cont.resume(false) }
        }
    } finally {
        // Runs on success, failure and cancellation alike, so polling stops with the export.
        poll.cancel()
    }
}

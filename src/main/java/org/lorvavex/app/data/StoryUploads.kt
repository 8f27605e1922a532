package org.lorvavex.app.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.lorvavex.app.R
import org.lorvavex.app.media.StoryAdjust
import org.lorvavex.app.media.StoryFiles
import org.lorvavex.app.media.StoryPhotoComposer
import org.lorvavex.app.media.StoryVideoComposer
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.stories.StoryUpdates
import org.lorvavex.app.ui.stories.StoryUpload
import org.lorvavex.app.ui.stories.publish.StoryPublishWorker

/**
 * Stories queue here until they are published. Each story is **prepared once** (composed, uploaded) and then attached, so a failure
 * part-way never re-does finished work. The queue is persisted as JSON.
 */
internal object StoryUploads {
    private const val FILE = "story-queue.json"
    private val json = Json {
        // Unknown keys in stored entries are ignored, and defaults are written out, so every field
        // is present in the file.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val lock = Any()

    fun queue(context: Context): List<PendingStory> = synchronized(lock) { read(context) }

    /** Record the story and schedule the publish worker. */
    fun publish(context: Context, story: PendingStory) {
        // A failed write is reported, not thrown into the tap that published.
        runCatching { synchronized(lock) { write(context, read(context) + story) } }
            .onFailure { fail(context, it.explain(context, R.string.stories_send_failed)); return }
        report(context)
        StoryPublishWorker.schedule(context)
    }

    /** Re-run the queue after a failure: scheduling again picks up where prepare/attach checkpointed. */
    fun retry(context: Context) {
        report(context)
        StoryPublishWorker.schedule(context)
    }

    /** Give up on the story at the head of the queue, and the finished work it already paid for. */
    fun cancel(context: Context) {
        val story = runCatching {
            synchronized(lock) {
                val queue = read(context)
                queue.firstOrNull().also { write(context, queue.drop(1)) }
            }
        }.getOrElse { fail(context, it.explain(context, R.string.stories_send_failed)); return }
        // The files are deleted outside the lock, after the story is already off the queue.
        story?.let(::forget)
        report(context)
        // Keep publishing whatever is still queued.
        if (queue(context).isNotEmpty()) StoryPublishWorker.schedule(context)
    }

    /**
     * Prepare and attach the queue, head first, until it empties or a story fails. Returns true when it drained.
     *
     * On failure the queue stays on disk and the failure is reported with retry and cancel actions, so reaching here again must not redo
     * what already succeeded.
     */
    suspend fun run(context: Context, api: Api): Boolean {
        while (true) {
            // The head is re-read on every pass, so stories added by publish or removed by cancel
            // during a run are seen.
            val story = queue(context).firstOrNull() ?: break
            val done = try {
                step(context, api, story)
            } catch (e: Throwable) {
                fail(context, e.explain(context, R.string.stories_send_failed))
                return false
            }
            // False means build returned null or no built path was recorded, so it is reported as
            // a prepare failure rather than a send failure.
            if (!done) {
                fail(context, context.getString(R.string.stories_editor_prepare_failed))
                return false
            }
        }
        report(context)
        return true
    }

    // One story, checkpointed at each stage so nothing is ever redone.
    private suspend fun step(context: Context, api: Api, story: PendingStory): Boolean {
        var current = story

        // Stage 1, compose the media. Checkpointed so its result is never lost to a later failure.
        if (current.builtPath == null || !File(current.builtPath).exists()) {
            stage(StoryUpload.Preparing)
            val built = build(context, current) ?: return false
            // A composed video reports its own duration; otherwise the stored one is kept.
            current = current.copy(

                builtPath = built.path,
                // The composed frame's size, not the source media's.
                mediaWidth = built.width,
                mediaHeight = built.height,
                mediaDuration = built.seconds ?: current.mediaDuration,
            )
            // Persisted before uploading, so a crash or upload failure after this point resumes at
            // the upload instead of recomposing.
            replaceHead(context, current)
        }

        // Stage 2, upload the composed file.
        if (current.mediaUrl == null) {
            stage(StoryUpload.Uploading)
            val file = File(current.builtPath ?: return false)
            val type = if (current.isVideo) "video/mp4" else "image/jpeg"
            val upload = UploadsInFlight.track { api.upload(file, if (current.isVideo) "story.mp4" else "story.jpg", type) }
            current = current.copy(mediaUrl = upload.url)
            // With mediaUrl saved, a failed postStory on retry skips straight to the attach and
            // does not upload again.
            replaceHead(context, current)
        }

        // Stage 3, attach. Done last, once the media is uploaded.
        stage(StoryUpload.Uploading)
        // The audience and visibility fields are sent only for modern stories and are null
        // otherwise.
        api.postStory(
            type = current.type,
            mediaUrl = current.mediaUrl,
            content = current.content,
            bgColor = current.bgColor,
            mediaDuration = current.mediaDuration,
            audience = if (current.modern) current.audience else null,
            allowedIds = if (current.modern) current.allowedUserIds else null,
            excludedIds = if (current.modern) current.excludedUserIds else null,
            allowScreenshots = if (current.modern) current.allowScreenshots else null,
            keepOnProfile = if (current.modern) current.keepOnProfile else null,
            expiresInHours = if (current.modern) current.durationHours else null,
            mediaWidth = current.mediaWidth,
            mediaHeight = current.mediaHeight,
        )
        // The story leaves the queue only after postStory returns, so an exception there keeps it,
        // with its checkpoints, at the head for retry.
        synchronized(lock) { write(context, read(context).drop(1)) }
        forget(current)
        StoryUpdates.changed()
        return true
    }

    /** Produce the file to upload. Null means the media could not be composed. */
    private suspend fun build(context: Context, story: PendingStory): Built? {
        val overlay = story.overlayPath?.let { path -> BitmapFactory.decodeFile(path) }
        return try {
            if (story.isVideo) {
                val uri = Uri.fromFile(File(story.sourcePath ?: return null))
                when (val result = StoryVideoComposer.compose(context, uri, story.trimSeconds, story.muted, overlay)) {
                    is StoryVideoComposer.Result.Done -> Built(
                        result.file.path,
                        720,
                        1280,
                        result.seconds,
                    )
                    is StoryVideoComposer.Result.Failed -> null
                }
            } else {
                val file = if (story.sourcePath != null) {
                    StoryPhotoComposer.compose(
                        context,
                        File(story.sourcePath),
                        StoryAdjust(story.brightness, story.contrast, story.saturation),
                        overlay,
                    )
                } else {
                    StoryPhotoComposer.composeBackground(context, story.bgColor, overlay)
                }
                file?.let { Built(it.path, 1080, 1920, null) }
            }
        } finally {
            // The overlay bitmap is recycled on every path, including a failed or thrown compose.
            overlay?.recycle()
        }
    }

    private fun replaceHead(context: Context, story: PendingStory) = synchronized(lock) {
        val queue = read(context)
        // If the queue was emptied meanwhile, for example by cancel, nothing is written.
        if (queue.isNotEmpty()) write(context, listOf(story) + queue.drop(1))
    }

    private fun forget(story: PendingStory) {
        StoryFiles.remove(story.builtPath)
        StoryFiles.remove(story.sourcePath)
        StoryFiles.remove(story.overlayPath)
    }

    private fun stage(state: StoryUpload) = StoryUpdates.upload(state)

    // Keeps the queue and reports the failure with retry and cancel actions.
    private fun fail(context: Context, reason: String) {
        // The retry and cancel callbacks capture the application context, not a possibly
        // short-lived caller context.
        val app = context.applicationContext
        StoryUpdates.upload(StoryUpload.Failed(reason, { retry(app) }, { cancel(app) }))
    }

    // Shows the preparing state while anything is queued, and clears it otherwise.
    private fun report(context: Context) {
        StoryUpdates.upload(if (queue(context).isEmpty()) null else StoryUpload.Preparing)
    }

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE)

    /**
     * A missing, unreadable or undecodable file reads as an empty queue.
     */
    private fun read(context: Context): List<PendingStory> = runCatching {
        file(context).takeIf { it.exists() }?.let { json.decodeFromString<List<PendingStory>>(it.readText()) }.orEmpty()
    }.getOrDefault(emptyList())

    private fun write(context: Context, stories: List<PendingStory>) {
        // Write errors are thrown to the caller, so a failed write is never mistaken for a saved queue.
        run {
            val file = file(context)
            // An empty queue deletes the file instead of writing an empty list, and read treats a
            // missing file as empty.
            if (stories.isEmpty()) {
                if (!file.delete() && file.exists()) throw IOException("Could not clear $FILE")
            } else {
                file.writeText(json.encodeToString(stories))
            }
        }
    }

    private data class Built(
        val path: String,
        val width: Int,
        val height: Int,
        val seconds: Double?,
    )
}

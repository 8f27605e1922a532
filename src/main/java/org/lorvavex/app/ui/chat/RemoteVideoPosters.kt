package org.lorvavex.app.ui.chat

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.LruCache
import java.io.File
import java.security.MessageDigest
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Metadata and poster frames of remote videos, extracted with
 * `MediaMetadataRetriever` straight from the URL.
 *
 * The result is cached on disk under `video-posters/{sha1(url)}.jpg`, with the
 * size in `video-posters/{sha1(url)}.size`.
 *
 * Failed extractions do not end in a file: they are remembered by url for the
 * session and not tried again.
 */
internal object RemoteVideoPosters {
    /** Number of extractions running at once. */
    private const val PARALLEL = 2

    /** `LruCache` per url, counted in entries. */
    private val memory = LruCache<String, VideoFacts>(64)

    /**
     * Urls whose extraction failed, added from IO threads, hence synchronized. Never cleared, so a
     * failed url stays skipped until the process ends.
     */
    private val failed = Collections.synchronizedSet(HashSet<String>())
    /**
     * Caps retriever work at PARALLEL; the disk read before it takes no permit.
     */
    private val gate = Semaphore(PARALLEL)

    /** Metadata already held in memory, without loading anything. */
    fun known(url: String): VideoFacts? = memory[url]

    /**
     * Metadata and, if available, the frame image. `null` when the extraction
     * failed, now or earlier in this session.
     */
    suspend fun load(context: Context, url: String, headers: Map<String, String>): VideoFacts? {
        // Both checks run on the caller's dispatcher, so memory hits and known failures never
        // switch to IO.
        memory[url]?.let { return it }
        if (url in failed) return null
        return withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "video-posters")
            val name = sha1(url)
            val frame = File(dir, "$name.jpg")
            val meta = File(dir, "$name.size")
            // Reuse what an earlier extraction stored on disk.
            fromDisk(frame, meta)?.also { memory.put(url, it) }?.let { return@withContext it }
            gate.withPermit {
                // Another call may have loaded the same url while this one
                // waited for a permit.
                memory[url]?.let { return@withPermit it }
                // Any exception from opening or extracting yields null, so the url joins failed.
                val facts = MediaMetadataRetriever().run {
                    try {
                        setDataSource(url, headers)
                        // Created only after the source opened, so unreachable urls leave no
                        // directory.
                        dir.mkdirs()
                        facts(this, dir, frame)
                    } catch (e: Exception) {
                        null
                    } finally {
                        // Errors on release are ignored.
                        runCatching { release() }
                    }
                }
                if (facts == null) failed += url else {
                    // A failed write only loses the disk copy of the size.
                    runCatching { meta.writeText("${facts.width}x${facts.height}") }
                    memory.put(url, facts)
                }
                facts
            }
        }
    }

    /** Metadata and frame read back from the disk. */
    private fun fromDisk(frame: File, meta: File): VideoFacts? {
        if (!meta.isFile) return null
        // "1280x" parses to one number only and is rejected below.
        val size = meta.readText().split('x').mapNotNull { it.trim().toIntOrNull() }
        if (size.size != 2 || size[0] <= 0 || size[1] <= 0) return null
        // An empty or unreadable frame is dropped; the size alone is still used.
        val poster = frame.takeIf { it.isFile && it.length() > 0 && frame.readable() }
        return VideoFacts(size[0], size[1], poster)
    }

    /** Whether the file decodes as an image, checking only its bounds. */
    private fun File.readable(): Boolean =
        BitmapFactory.Options().apply { inJustDecodeBounds = true }
            .let { BitmapFactory.decodeFile(path, it); it.outWidth > 0 }

    /**
     * 20 digest bytes as two hex digits each give a 40-character file name for any url.
     */
    private fun sha1(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}

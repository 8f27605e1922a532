package org.lorvavex.app.ui.media

import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.compose.PlayerSurface
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.data.Download
import org.lorvavex.app.data.FileCache
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.ProtectedIn
import org.lorvavex.app.data.ViewerGuard
import org.lorvavex.app.data.shownMediaType
import org.lorvavex.app.design.DarkBackdropSystemBars
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberEnergy
import org.lorvavex.app.ui.chat.ProtectedChatWindow
import org.lorvavex.app.ui.common.Notices
import java.io.File
import java.util.Locale

private const val GALLERY_ALBUM = "Falcon Black"

/**
 * Photo viewer: horizontal swipe between photos (Pager), zoom (pinch) + double tap, status
 * bar insets. Save and share are offered only for a photo the [ViewerGuard] does not protect.
 */
@Composable
fun ImageViewer(
    media: List<MediaItem>,
    startIndex: Int,
    onClose: () -> Unit,
    guard: ViewerGuard,
    cache: FileCache = LocalContext.current.falconFiles(),
) {
    // The inner coerceAtLeast keeps the upper bound at 0 or more. coerceIn(0, -1) on an empty list
    // would throw. With 3 items and startIndex 7 this gives 2; with no items it gives 0.
    val startAt = startIndex.coerceIn(0, (media.size - 1).coerceAtLeast(0))
    val pager = rememberPagerState(initialPage = startAt) { media.size }
    BackHandler(onBack = onClose)
    DarkBackdropSystemBars()
    // The window stays protected while the guard protects any item, not just the one on screen.
    ProtectedViewerWindow(active = guard.any)
    // Read once here and passed to every page.
    val playsGif = rememberEnergy().playsGIF
    Box(Modifier.fillMaxSize().background(Color.Black).blockTouches()) {
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            val item = media[page]
            // With GIF playback switched off in the energy settings, a GIF stays still.
            val animated = playsGif || shownMediaType(item.type, item.url) != "gif"
            ZoomableImage(MediaAccess.url(item.url), animated, onClose)
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
        ) { Icon(Icons.Default.ArrowBack, null) }
        // The tools are drawn only for the displayed photo, and only when the guard does not protect it.
        val current = media.getOrNull(pager.currentPage)?.takeIf { !guard.protects(it) }
        if (current != null) {
            MediaTools(
                item = current,
                cache = cache,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(4.dp),
            )
        }
        if (media.size > 1) {
            // The shown position is 1-based: page 0 reads as 1 of the total.
            Text(
                stringResource(R.string.viewer_position, pager.currentPage + 1, media.size),
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(16.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * A single photo with zoom support: pinch — scale, drag when scaled, double tap — toggle,
 * single tap — [onTap]. The image request comes from `MediaAccess.motion`, which gets [animate].
 */
@Composable
private fun ZoomableImage(url: String?, animate: Boolean, onTap: () -> Unit) {
    val context = LocalContext.current
    // Rebuilt when the GIF setting changes, so a GIF starts or stops animating without reopening.
    val request = remember(url, context, animate) { MediaAccess.motion(context, url, animate) }
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetX by remember { mutableFloatStateOf(0f) }
    var offsetY by remember { mutableFloatStateOf(0f) }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    // One finger moving less than the touch slop is still a tap for the detector below.
                    var travelled = 0f
                    do {
                        val event = awaitPointerEvent()
                        // A one-finger drag on an unzoomed photo is left to the pager.
                        if (event.changes.size > 1 || scale > 1f) {
                            val zoom = event.calculateZoom()
                            val pan = event.calculatePan()
                            travelled += pan.getDistance()
                            if (event.changes.size > 1 || travelled > viewConfiguration.touchSlop) {
                                scale = (scale * zoom).coerceIn(1f, 5f)
                                // Back at scale 1 the offsets reset, so an unzoomed photo is always centred.
                                if (scale > 1f) { offsetX += pan.x; offsetY += pan.y } else { offsetX = 0f; offsetY = 0f }
                                event.changes.forEach { if (it.positionChanged()) it.consume() }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                }
            }
            .pointerInput(Unit) {
                // Double tap: when zoomed, return to 1 and recentre; otherwise jump to 2.5.
                detectTapGestures(
                    onDoubleTap = {
                        if (scale > 1f) { scale = 1f; offsetX = 0f; offsetY = 0f }
                        else scale = 2.5f
                    },
                    onTap = { onTap() },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offsetX, translationY = offsetY),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Full-screen video window: download through [FileCache] with progress → playback.
 */
@Composable
fun VideoPlayerScreen(
    item: MediaItem,
    cache: FileCache,
    onClose: () -> Unit,
    protected: Boolean,
) {
    val palette = Falcon.colors
    val rawUrl = MediaAccess.url(item.url)
    val progressState = remember { mutableFloatStateOf(0f) }
    var progress by progressState
    val readyState = remember { mutableStateOf<String?>(null) }
    var ready by readyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    BackHandler(onBack = onClose)
    DarkBackdropSystemBars()
    ProtectedViewerWindow(active = protected)
    LaunchedEffect(rawUrl) {
        if (rawUrl == null) return@LaunchedEffect
        // Each state overwrites progress, path and failure together, so a later state replaces an
        // earlier one.
        cache.download(rawUrl).collectLatest { state ->
            handleVideoDownload(state, progressState, readyState, errorState)
        }
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black).blockTouches(),
        contentAlignment = Alignment.Center,
    ) {
        val path = ready
        val failure = error
        when {
            // The error comes first: otherwise a failed download would show as loading forever.
            failure != null -> Text(failure, color = Color.White)
            path == null -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(56.dp),
                    color = palette.accent,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    stringResource(R.string.viewer_downloading, (progress * 100).toInt()),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            else -> LocalVideo(path)
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
        ) { Icon(Icons.Default.ArrowBack, null) }
        // Tools appear only once the file is downloaded, and never for a protected video.
        if (path != null && !protected) {
            MediaTools(
                item = item,
                cache = cache,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(4.dp),
            )
        }
    }
}

/**
 * Two buttons for any media: save to the gallery + share.
 * Both get the file through [FileCache].
 */
@Composable
private fun MediaTools(item: MediaItem, cache: FileCache, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        if (saving) {
            CircularProgressIndicator(
                modifier = Modifier.padding(12.dp).size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            IconButton(onClick = {
                perform(scope, saving, { saving = it }, cache, item, context) {
                    // isClip decides the gallery collection, the Movies/Pictures folder and the
                    // MIME type.
                    saveToPhotos(context, it, item.isClip)
                }
            }) { Icon(Icons.Default.SaveAlt, null) }
            IconButton(onClick = {
                perform(scope, saving, { saving = it }, cache, item, context) {
                    // A null name makes shareFile generate one.
                    shareFile(context, it, null)
                }
            }) { Icon(Icons.Default.Share, stringResource(R.string.attach_share)) }
        }
    }
}

/** Runs an action over the downloaded file: a guard against the double-tap, a notice about the outcome. */
private fun perform(
    scope: CoroutineScope,
    busy: Boolean,
    setBusy: (Boolean) -> Unit,
    cache: FileCache,
    item: MediaItem,
    context: Context,
    action: suspend (File) -> Int?,
) {
    // The double-tap guard: a second tap while the action runs does nothing.
    if (busy) return
    setBusy(true)
    scope.launch {
        val res = withFile(cache, item, action)
        // Busy is cleared before the notice. A null result, such as a successful share, shows no
        // notice.
        setBusy(false)
        if (res != null) Notices.show(context.getString(res))
    }
}

/**
 * An entire album into the gallery, a notice about the aggregate outcome.
 */
suspend fun saveMediaToGallery(context: Context, cache: FileCache, items: List<MediaItem>): Int {
    // An empty album reports a failure rather than success.
    if (items.isEmpty()) return R.string.attach_save_failed
    for (item in items) {
        val outcome = withFile(cache, item) { saveToPhotos(context, it, item.isClip) }
        // Stops at the first item that is not saved and returns that item's notice. Items saved
        // before it stay in the gallery. A null outcome counts as a failure.
        if (outcome != R.string.attach_saved) return outcome ?: R.string.attach_save_failed
    }
    // This notice is used only when every item was saved.
    return R.string.msgmenu_saved_gallery
}

/**
 * A video or video note: goes into the video collection of the gallery (`Movies/`).
 */
internal val MediaItem.isClip: Boolean
    get() = type == "video" || type == "video_note"

/**
 * Takes the downloaded file through the shared [FileCache] and runs [action] over it;
 * without a link or a file — the failure notice id.
 */
private suspend fun withFile(
    cache: FileCache,
    item: MediaItem,
    action: suspend (File) -> Int?,
): Int? {
    // No link means no download; the failure notice id is returned.
    val url = MediaAccess.url(item.url) ?: return R.string.attach_save_failed
    // Only the first state that carries a path matters; progress states are skipped. If the flow
    // ends without a path, the result is the failure notice.
    val file = cache.download(url).mapNotNull { state -> (state as? Download.Done)?.file }.firstOrNull()
        ?: return R.string.attach_save_failed
    return action(file)
}

/**
 * Copies a downloaded photo/video into the shared gallery — `Pictures/` or `Movies/`, in the app's album.
 * Returns the notice id: saved, denied or failed.
 */
internal suspend fun saveToPhotos(context: Context, source: File, video: Boolean): Int =
    withContext(Dispatchers.IO) {
        // Runs on IO. Any exception becomes a notice id, so callers never see a throw from here.
        runCatching { putInGallery(context, source, video) }
            .fold(
                onSuccess = { if (it) R.string.attach_saved else R.string.attach_save_failed },
                onFailure = {
                    if (it is SecurityException) R.string.attach_save_denied else R.string.attach_save_failed
                },
            )
    }

/** `true` — saved; `false` — the platform did not create a file in the gallery. */
private fun putInGallery(context: Context, source: File, video: Boolean): Boolean {
    // From Android Q the file goes through MediaStore with RELATIVE_PATH. Older systems write into
    // the public folder directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, galleryName(video))
            // The MIME type follows the video flag only, not the source file.
            put(MediaStore.MediaColumns.MIME_TYPE, if (video) "video/mp4" else "image/jpeg")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) +
                    File.separator + GALLERY_ALBUM,
            )
            // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are written.
            // It is cleared at the end.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // A null insert means the platform made no entry; this reports "failed" without throwing.
        val uri = resolver.insert(collection, values) ?: return false
        try {
            // Without a stream nothing can be written.
            resolver.openOutputStream(uri)?.use { out ->
                source.inputStream().use { input -> input.copyTo(out) }
            } ?: return false
        } catch (e: Exception) {
            // Remove the orphan record so the gallery does not end up with an empty file.
            resolver.delete(uri, null, null)
            // Rethrown so saveToPhotos can map a SecurityException to "denied" and anything else
            // to "failed".
            throw e
        }
        // Only IS_PENDING is sent in the update, so the name, type and path set at insert are left
        // as they are.
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        return true
    }
    // Older systems: our folder in the public gallery folder.
    val dir = File(
        Environment.getExternalStoragePublicDirectory(
            if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
        ),
        GALLERY_ALBUM,
    )
    // Fails only when the folder is missing and cannot be created.
    if (!dir.exists() && !dir.mkdirs()) return false
    val dest = File(dir, galleryName(video))
    source.inputStream().use { input -> dest.outputStream().use { input.copyTo(it) } }
    // Without the scan, older galleries would not list the new file until their next rescan.
    MediaScannerConnection.scanFile(context, arrayOf(dest.absolutePath), arrayOf(if (video) "video/mp4" else "image/jpeg"), null)
    return true
}

/**
 * The name is "lorvavex-<milliseconds>.mp4" or ".jpg". It is unique per millisecond only.
 */
private fun galleryName(video: Boolean): String =
    "lorvavex-" + System.currentTimeMillis() + if (video) ".mp4" else ".jpg"

/**
 * Opens the system share sheet over a copy of a downloaded file (see [exportCopy]); the type
 * comes from the extension. `null` — success, otherwise the failure notice id.
 */
internal fun shareFile(context: Context, source: File, filename: String?): Int? {
    // A blank or null filename yields "lorvavex-<millis>" plus the source extension. For
    // example, a source "x.png" gives "lorvavex-<millis>.png".
    val name = filename?.takeIf { it.isNotBlank() }
        ?: (galleryName(false).substringBeforeLast('.') + "." + source.extension)
    // A failing copy or provider must not break the UI: the user gets the failure notice instead.
    val uri = try {
        // The share goes through a copy under cacheDir/exports/opened. The URI comes from the
        // provider with the authority package name + ".files".
        val copy = exportCopy(context, source, name)
        FileProvider.getUriForFile(context, context.packageName + ".files", copy)
    } catch (e: Throwable) {
        return R.string.attach_share_failed
    }
    val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(File(name).extension.lowercase(Locale.ROOT)) ?: "*/*"
    val intent = Intent(Intent.ACTION_SEND)
        .setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.attach_share)),
        )
        null
    } catch (e: ActivityNotFoundException) {
        R.string.attach_share_failed
    } catch (e: SecurityException) {
        R.string.attach_share_failed
    }
}

/** The app-wide [FileCache] from the application container. */
private fun Context.falconFiles(): FileCache {
    // A hard cast: this fails if the application is not FalconApp. ProtectedViewerWindow, by
    // contrast, just returns.
    val container = (applicationContext as FalconApp).container
    return container.files
}

/** Switches the protected window on or off through the app container; without the container — no-op. */
@Composable
fun ProtectedViewerWindow(active: Boolean) {
    // A safe cast: without FalconApp nothing is switched and no error occurs.
    val container = (LocalContext.current.applicationContext as? FalconApp)?.container ?: return
    ProtectedChatWindow(active, container)
}

/** Playback of the downloaded video — ExoPlayer + the Compose `PlayerSurface`. */
@Composable
private fun LocalVideo(path: String) {
    val context = LocalContext.current
    val player = remember {
        ExoPlayer.Builder(context)
            .setAudioAttributes(mediaAudioAttributes(), /* handleAudioFocus= */ true)
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply {
                setMediaItem(androidx.media3.common.MediaItem.fromUri("file://$path"))
                prepare()
                // Do not start over a call — but still prepare.
                playWhenReady = !callInProgress(context)
            }
    }
    // Starts from playWhenReady, so when a call blocked autostart the play icon is visible at
    // once.
    var paused by remember { mutableStateOf(!player.playWhenReady) }
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // The ended state does not count as paused, so no play icon shows after the last
                // frame. A tap still restarts the video.
                paused = !isPlaying && player.playbackState != Player.STATE_ENDED
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            // The player is built once per LocalVideo and released here. It must not be used after
            // disposal.
            player.release()
        }
    }
    PauseWhenUnseen(onPause = { player.pause() })
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        PlayerSurface(
            player = player,
            modifier = Modifier.fillMaxSize(),
        )
        // The whole frame toggles playback.
        Box(
            Modifier.fillMaxSize().pointerInput(player) {
                detectTapGestures(onTap = {
                    when {
                        // Ended: start again from the beginning.
                        player.playbackState == Player.STATE_ENDED -> {
                            // At STATE_ENDED, play() alone would stay at the end. The seek to 0 is
                            // what restarts the video.
                            player.seekTo(0)
                            player.play()
                        }
                        // This checks playWhenReady rather than isPlaying. While buffering,
                        // isPlaying is false but playback is still requested, so a tap there
                        // pauses instead of double-starting.
                        player.playWhenReady -> player.pause()
                        else -> player.play()
                    }
                })
            },
        )
        if (paused) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.PlayArrow, stringResource(R.string.chat_watch),
                    modifier = Modifier.size(38.dp), tint = Color.White,
                )
            }
        }
    }
}

/**
 * Full-screen for any file: the loading indicator — download through the same [FileCache],
 * then the file is handed to another application (ACTION_VIEW). If that fails, a readable
 * explanation is shown instead.
 */
@Composable
fun FileOpenScreen(
    item: MediaItem,
    cache: FileCache,
    onClose: () -> Unit,
    protectedIn: ProtectedIn?,
) {
    // A protected file is shown by its own screen instead of being handed outside.
    if (protectedIn != null) {
        // Returning here skips the download and the external hand-off entirely.
        ProtectedFileScreen(item, cache, onClose, protectedIn)
        return
    }
    val palette = Falcon.colors
    val context = LocalContext.current
    val rawUrl = MediaAccess.url(item.url)
    val progressState = remember { mutableFloatStateOf(0f) }
    var progress by progressState
    val failureState = remember { mutableStateOf<String?>(null) }
    var failure by failureState
    BackHandler(onBack = onClose)
    DarkBackdropSystemBars()
    LaunchedEffect(rawUrl) {
        if (rawUrl == null) {
            // No link: show the reason instead of an endless spinner.
            failure = context.getString(R.string.file_unavailable)
            return@LaunchedEffect
        }
        cache.download(rawUrl).collectLatest { state ->
            // A finished download is handed to another application and the screen closes;
            // otherwise the reason is shown.
            handleFileOpenDownload(state, progressState, failureState, context, item, onClose)
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black).blockTouches(),
        contentAlignment = Alignment.Center,
    ) {
        val err = failure
        if (err != null) {
            Text(
                err, modifier = Modifier.padding(horizontal = 32.dp), color = Color.White,
                textAlign = TextAlign.Center,
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(56.dp),
                    color = palette.accent,
                )
                Spacer(Modifier.height(14.dp))
                Text(
                    stringResource(R.string.viewer_downloading, (progress * 100).toInt()),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(8.dp),
        ) { Icon(Icons.Default.ArrowBack, null) }
    }
}

/**
 * A copy for handing off externally in `cacheDir/exports/opened` under a sanitized name
 * (the generic file name when nothing usable is left); an existing copy is overwritten.
 */
internal fun exportCopy(context: Context, source: File, filename: String?): File {
    // The result of mkdirs is not checked; a missing folder surfaces as an exception from copyTo.
    val dir = File(context.cacheDir, "exports/opened").apply { mkdirs() }
    // Backslash, slash, colon, * ? " < > | and control characters 0x00–0x1F become "_", so the
    // name cannot leave the export folder. For example, "a/b:c.txt" becomes "a_b_c.txt". Empty,
    // "." and ".." fall back to the generic file name.
    val tail = filename?.replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1F]"), "_")?.trim()
        ?.takeIf { it.isNotEmpty() && it != "." && it != ".." }
        ?: context.getString(R.string.chat_file)
    // The same sanitized name always maps to the same file, which each export overwrites.
    return File(dir, tail).also { source.copyTo(it, overwrite = true) }
}

/** Gives the file to another application by type. `null` — handed over, otherwise a readable reason. */
internal fun openExternally(context: Context, file: File): String? {
    val uri = try {
        // Throws if the provider does not cover the file's path. That is reported as
        // file_open_failed.
        FileProvider.getUriForFile(context, context.packageName + ".files", file)
    } catch (e: Throwable) {
        return context.getString(R.string.file_open_failed)
    }
    val mime = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: "*/*"
    val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mime)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return try {
        context.startActivity(intent)
        null
    } catch (e: ActivityNotFoundException) {
        // No app handles this type: the user is told so, rather than getting a generic failure.
        context.getString(R.string.file_no_app)
    } catch (e: SecurityException) {
        context.getString(R.string.file_open_failed)
    }
}

/** Swallows touches, so nothing under a full-screen viewer reacts to them. */
fun Modifier.blockTouches(): Modifier = pointerInput(Unit) {
    // Waits in the default Main pass, so the viewer's own children handle an event before it is
    // consumed here. The loop ends only when the pointerInput is cancelled.
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}

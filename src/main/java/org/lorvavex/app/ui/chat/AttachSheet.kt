/*
 * Builds the chat attach bottom sheet and the pipeline that turns picked content URIs into
 * PreparedAttachment values. A tap on a grid tile either launches a system picker or hides the
 * sheet and runs a follow-up action through hideThenDismiss. Picker results flow through
 * prepareAll into prepare, which routes each URI by MIME type. Photos go through MediaPrep, videos
 * through prepareVideo and squeeze, and anything else is checked and copied into the cache. The
 * shared stage state drives PreparingRow while work runs and also stops the sheet from hiding.
 * Refusals from one pick are collected and condensed by noticeFor into a single notice.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Gif
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.data.PreparedAttachment
import org.lorvavex.app.data.isBlockedFile
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.fixedSp
import org.lorvavex.app.design.shrink
import org.lorvavex.app.media.MediaPrep
import org.lorvavex.app.ui.common.Notices

/**
 * The attach sheet: photo, video, file, GIF and music pickers that turn picks into
 * [PreparedAttachment]s, plus the location, list and poll actions.
 *
 * @param onPicked receives the prepared attachments once preparation completes.
 * @param onLocation runs once the sheet has hidden and been dismissed.
 * @param onChecklist runs once the sheet has hidden and been dismissed.
 * @param onPoll runs once the sheet has hidden and been dismissed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachSheet(
    onDismiss: () -> Unit,
    onPicked: (List<PreparedAttachment>) -> Unit,
    onLocation: () -> Unit,
    onChecklist: () -> Unit,
    onPoll: () -> Unit,
    onVideoNote: () -> Unit,
) {
    // The context is captured during composition and handed to the preparation coroutines, which
    // resolve, measure and copy content through its content resolver.
    val ctx = LocalContext.current
    val colors = Falcon.colors
    // The scope is tied to this composable, so the preparation and hide coroutines launched in it
    // are cancelled if the sheet leaves composition; squeeze then deletes its temp output.
    val scope = rememberCoroutineScope()
    // Null means idle and shows the action grid. A non-null AttachStage means a pick is preparing:
    // the grid is replaced by PreparingRow, and confirmValueChange refuses to hide the sheet.
    val stage = remember { mutableStateOf<AttachStage?>(null) }
    // Short screens open straight to the full grid; taller ones keep the half-height peek.
    val compact = LocalConfiguration.current.screenHeightDp < 700
    // The lambda reads stage.value each time a change is requested, so it sees the current
    // preparation state rather than the state at creation.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = compact,
        // Refuse to hide while a pick is preparing.
        confirmValueChange = { value -> value != SheetValue.Hidden || stage.value == null },
    )
    // The action to run once the sheet has hidden (location, list, poll).
    val pendingClose = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Lets the user pick up to 10 items at once. The Photo and Video tiles share this launcher and
    // differ only in the request passed to launch. An empty result means the picker was backed out
    // of, and the sheet is dismissed instead of being left open.
    val mediaLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(10),
    ) { uris ->
        if (uris.isEmpty()) {
            onDismiss()
        } else {
            // All URIs go through one prepareAll call, so their refusals are counted and reported
            // together.
            prepareAll(scope, stage, onPicked, onDismiss, ctx, sheetState, uris)
        }
    }
    // A single-document picker shared by File, GIF and Music, with the MIME filter array chosen at
    // launch time. A null URI means the user backed out.
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri == null) {
            onDismiss()
        } else {
            // Wrapped in a one-element list so the same counting path applies; noticeFor then
            // picks the singular message.
            prepareAll(scope, stage, onPicked, onDismiss, ctx, sheetState, listOf(uri))
        }
    }

    // Both requests are rebuilt on every recomposition. They carry only the image-only or
    // video-only filter handed to mediaLauncher.
    val imagePicker = PickVisualMediaRequest(
        ActivityResultContracts.PickVisualMedia.ImageOnly,
    )
    val videoPicker = PickVisualMediaRequest(
        ActivityResultContracts.PickVisualMedia.VideoOnly,
    )
    // The grid shows tiles in this list's order. Each tag serves as both the lazy-grid key and the
    // test tag in AttachButton, so tags must stay unique.
    val actions = listOf(
        // Photo/Video use the system Photo Picker.
        AttachAction(Icons.Outlined.Image, R.string.attach_photo, "attach.photo") {
            mediaLauncher.launch(imagePicker)
        },
        AttachAction(Icons.Outlined.Videocam, R.string.attach_video, "attach.video") {
            mediaLauncher.launch(videoPicker)
        },
        // A round video note, recorded in its own sheet once this one has hidden.
        AttachAction(Icons.Outlined.RadioButtonChecked, R.string.attach_circle, "attach.circle") {
            // Unlike the picker tiles, this one launches nothing here; it passes onVideoNote to
            // hideThenDismiss, so the callback runs only after the sheet is gone.
            hideThenDismiss(scope, pendingClose, onDismiss, sheetState, onVideoNote)
        },
        // `*/*`: any type the OS hands over; blocked types are refused in [prepare].
        AttachAction(Icons.Outlined.Description, R.string.attach_file, "attach.file") {
            fileLauncher.launch(arrayOf("*/*"))
        },
        // The document picker narrowed to GIFs.
        AttachAction(Icons.Outlined.Gif, R.string.attach_gif, "attach.gif") {
            // A picked GIF skips the photo path in prepare because its MIME contains gif, so it is
            // copied byte for byte.
            fileLauncher.launch(arrayOf("image/gif"))
        },
        // Music rides the same picker, narrowed to audio/*, and travels as an ordinary file.
        AttachAction(Icons.Outlined.LibraryMusic, R.string.attach_music, "attach.music") {
            fileLauncher.launch(arrayOf("audio/*"))
        },
        AttachAction(Icons.Filled.Place, R.string.attach_place, "attach.place") {
            hideThenDismiss(scope, pendingClose, onDismiss, sheetState, onLocation)
        },
        AttachAction(Icons.Outlined.Checklist, R.string.attach_list, "attach.list") {
            hideThenDismiss(scope, pendingClose, onDismiss, sheetState, onChecklist)
        },
        AttachAction(Icons.Outlined.BarChart, R.string.attach_poll, "attach.poll") {
            hideThenDismiss(scope, pendingClose, onDismiss, sheetState, onPoll)
        },
    )

    // The sheet's own dismiss requests go to onDismiss, the same callback that every finishing
    // path calls after hiding.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surface,
    ) {
        // Toolbar: Cancel on the left and the title centred between two weighted spacers; the
        // trailing fixed spacer offsets Cancel's width.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Cancel calls onDismiss directly, without first animating the sheet away.
            Text(
                stringResource(R.string.chat_cancel),
                modifier = Modifier.clickable { onDismiss() },
                color = colors.textSecondary,
                style = TextStyle(fontSize = fixedSp(17f)),
            )
            Spacer(Modifier.weight(1f))
            Text(
                stringResource(R.string.attach_title),
                color = colors.textPrimary,
                style = TextStyle(fontSize = fixedSp(16f), fontWeight = FontWeight.SemiBold),
            )
            Spacer(Modifier.weight(1f))
            // Change this together with the Cancel label's styling: the title stays centred only
            // while both sides of the row have matching widths.
            Spacer(Modifier.width(54.dp))
        }
        HorizontalDivider(color = colors.border)

        // Read once into a local so the smart cast to non-null holds for the PreparingRow call.
        val currentStage = stage.value
        if (currentStage != null) {
            PreparingRow(currentStage)
        } else {
            // With four fixed columns, the nine actions fill two full rows plus one tile on a
            // third row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                // Keeps the last row clear of the navigation bar.
                modifier = Modifier.navigationBarsPadding(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying by tag keeps each tile's composition attached to its action if the list
                // changes.
                items(actions, key = { it.tag }) { action ->
                    AttachButton(action)
                }
            }
        }
    }
}

/** Remembers [onPick], hides the sheet, dismisses it, then runs the pending action. */
private fun hideThenDismiss(
    scope: CoroutineScope,
    pendingClose: MutableState<(() -> Unit)?>,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    onPick: () -> Unit,
) {
    // The callback is stored before the coroutine starts, and the action is read back from this
    // shared slot once the hide finishes.
    pendingClose.value = onPick
    scope.launch {
        // Any exception from the hide animation is swallowed, so the dismissal and the action
        // still run.
        runCatching { sheetState.hide() }
        // onDismiss runs before the action, so the caller can remove the sheet before showing
        // whatever the action opens.
        onDismiss()
        pendingClose.value?.invoke()
        // Cleared afterwards so that a later hideThenDismiss starts from an empty slot.
        pendingClose.value = null
    }
}

/** Prepares every picked file and attaches the usable ones; on any skip, toasts why. */
private fun prepareAll(
    scope: CoroutineScope,
    stage: MutableState<AttachStage?>,
    onPicked: (List<PreparedAttachment>) -> Unit,
    onDismiss: () -> Unit,
    ctx: Context,
    sheetState: SheetState,
    uris: List<Uri>,
) {
    // The stage is set before the coroutine starts, so hiding is already blocked and the spinner
    // is already requested when the picker result arrives.
    stage.value = AttachStage(R.string.attach_preparing, null, 1, uris.size)
    scope.launch {
        val ready = ArrayList<PreparedAttachment>()
        val refused = ArrayList<Refusal>()
        // Files are prepared one after another rather than in parallel. This keeps the position
        // counter meaningful and means at most one transcode runs at a time.
        uris.forEachIndexed { index, uri ->
            val position = index + 1
            // Reset for each file to the indeterminate preparing label at its 1-based position;
            // for example, the second of three picks shows position 2 of total 3.
            stage.value = AttachStage(R.string.attach_preparing, null, position, uris.size)
            // The lambda lets prepareVideo switch the label to a percentage while squeezing, while
            // keeping this file's position and the total.
            when (val r = prepare(ctx, uri) { r2, pct -> stage.value = AttachStage(r2, pct, position, uris.size) }) {
                is Prepared.Ready -> ready += r.attachment
                is Prepared.Refused -> refused += r.reason
            }
        }
        // Cleared before hiding, because confirmValueChange refuses Hidden while a stage is set
        // and would otherwise reject the hide below.
        stage.value = null
        // Usable files are delivered together even when others were refused. Nothing is delivered
        // when every file was refused.
        if (ready.isNotEmpty()) onPicked(ready)
        // The sheet closes even when a file was skipped; the notice explains why.
        runCatching { sheetState.hide() }
        onDismiss()
        // The notice comes last, after the sheet is gone. For example, 3 picks with 1 refusal use
        // the plural template with the arguments 1 and 3.
        noticeFor(uris.size, refused)?.let { Notices.show(it.say(ctx)) }
    }
}

/**
 * Shows a spinner and a label for the file being prepared, plus a position line for multi-file
 * picks.
 */
@Composable
private fun PreparingRow(stage: AttachStage) {
    val colors = Falcon.colors
    val percent = stage.percent
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // percent is the 0–100 transformer progress; dividing by 100 gives the 0–1 fraction the
        // indicator takes.
        if (percent != null) {
            // Known progress: show it.
            CircularProgressIndicator(
                progress = { percent / 100f },
                modifier = Modifier.size(22.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        } else {
            // No percentage known: an indeterminate spinner.
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = colors.accent,
                strokeWidth = 2.dp,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val label = if (percent != null) {
                // A stage with a percentage passes that number as the format argument, so its
                // label resource must accept one integer. Without a percentage, the label is used
                // with no arguments.
                stringResource(stage.label, percent)
            } else {
                stringResource(stage.label)
            }
            Text(text = label, color = colors.textSecondary)
            // Single-file picks leave out the position line.
            if (stage.total > 1) {
                Text(
                    // index is 1-based.
                    text = stringResource(R.string.attach_stage_of, stage.index, stage.total),
                    color = colors.textTertiary,
                    style = FalconType.caption1,
                )
            }
        }
    }
}

/** Circular icon tile plus short, centered label. */
@Composable
internal fun AttachButton(action: AttachAction) {
    val colors = Falcon.colors
    val title = stringResource(action.titleRes)
    // The whole column is the click target. It is clipped to 12 dp rounded corners so the ripple
    // follows that shape, and it carries the action's tag for tests.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = action.onClick)
            .testTag(action.tag)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(colors.surfaceTertiary)
                .border(BorderStroke(1.dp, colors.borderLight), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description of its own; the label text below carries the
            // action's name.
            Icon(
                imageVector = action.icon,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = colors.accent,
            )
        }
        // Kept to one line, with autoSize from shrink applied to the 12 sp base size.
        Text(
            text = title,
            color = colors.textSecondary,
            autoSize = shrink(fixedSp(12f), 0.8f),
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = FalconType.caption1,
        )
    }
}

/**
 * Prepare several picked files and report refusals once.
 */
suspend fun prepareAttachments(context: Context, uris: List<Uri>): List<PreparedAttachment> {
    // The same loop as prepareAll, without stage updates or sheet handling. Callers outside the
    // sheet get the usable files and at most one notice.
    val ready = ArrayList<PreparedAttachment>()
    val refused = ArrayList<Refusal>()
    for (uri in uris) {
        when (val r = prepare(context, uri)) {
            is Prepared.Ready -> ready += r.attachment
            is Prepared.Refused -> refused += r.reason
        }
    }
    noticeFor(uris.size, refused)?.let { Notices.show(it.say(context)) }
    return ready
}

/**
 * The [AttachNotice] for a pick of [total] files with [refused] skips, or null when nothing was
 * skipped. It names the most common refusal.
 */
fun noticeFor(total: Int, refused: List<Refusal>): AttachNotice? {
    // An empty refusal list means every file was usable, so no notice is shown.
    if (refused.isEmpty()) return null
    // Counts each Refusal and keeps the most frequent; on a tie, maxByOrNull keeps the first
    // maximum it meets. For example, [TooBig, Blocked, TooBig] yields TooBig.
    val dominant =
        refused.groupingBy { it }.eachCount()
            .maxByOrNull { it.value }
            ?.key
            ?: refused.first()
    // A total of 0 or 1 uses the singular template with no counts. Otherwise the arguments are the
    // refused count, then the total, for example 2 and 5.
    return if (total <= 1) {
        AttachNotice(R.string.attach_failed_one, emptyList(), dominant.text)
    } else {
        AttachNotice(R.string.attach_failed_some, listOf(refused.size, total), dominant.text)
    }
}

fun AttachNotice.say(context: Context): String {
    // The localized reason text is appended after args, so it is the template's last format
    // argument: the only one for the singular message, the third after two counts.
    val v = (args + context.getString(reason)).toTypedArray()
    return context.getString(template, *v)
}

private suspend fun prepare(
    ctx: Context,
    uri: Uri,
    onStage: (Int, Int?) -> Unit = { _, _ -> },
): Prepared = withContext(Dispatchers.IO) {
    // A type the provider does not report falls back to a generic binary type, which then takes
    // the plain file path below.
    val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
    val name = displayName(ctx, uri)

    // Photos (but not GIFs) go through MediaPrep and are sent as JPEG.
    if (mime.startsWith("image/") && !mime.contains("gif")) {
        val file = MediaPrep.preparePhoto(ctx, uri)
            ?: return@withContext Prepared.Refused(Refusal.Unreadable)
        // The extension is replaced by .jpg, so IMG_1.png becomes IMG_1.jpg, and a name without a
        // dot simply gains .jpg.
        return@withContext Prepared.Ready(
            PreparedAttachment(
                file = file,
                filename = name.substringBeforeLast('.', name) + ".jpg",
                mimeType = "image/jpeg",
                type = "image",
                temporary = true,
                sendingLabel = ctx.getString(R.string.chat_photo),
            ),
        )
    }

    // Videos may be re-encoded to fit the size cap; see [prepareVideo].
    if (mime.startsWith("video/")) return@withContext prepareVideo(ctx, uri, name, mime, onStage)

    // Refuse blocked file types before they are copied.
    if (isBlockedFile(name)) return@withContext Prepared.Refused(Refusal.Blocked)

    // Checks run from cheapest to costliest: the name, then the provider-reported size, then the
    // copy. An unknown size skips the cap, and the file is copied anyway.
    val size = fileSize(ctx, uri)
    // 50 MB cap.
    if (size != null && size > 52_428_800L) {
        return@withContext Prepared.Refused(Refusal.TooBig)
    }

    // Copied into a cache temp file; a failed open or copy is refused as unreadable.
    val cached = copyToCache(ctx, uri, name) ?: return@withContext Prepared.Refused(Refusal.Unreadable)

    Prepared.Ready(
        PreparedAttachment(
            file = cached,
            filename = name,
            mimeType = mime,
            // GIFs keep their own kind rather than being sent as a plain file.
            type = if (mime.contains("gif")) "gif" else "file",
            temporary = true,
            sendingLabel = ctx.getString(if (mime.contains("gif")) R.string.chat_gif else R.string.chat_file),
        ),
    )
}

/**
 * Prepares a picked video, re-encoding it when it is too large in pixels or bytes to send as is.
 */
private suspend fun prepareVideo(
    ctx: Context,
    uri: Uri,
    name: String,
    mime: String,
    onStage: (Int, Int?) -> Unit,
): Prepared {
    // Reads the display width and height, the duration and the byte size once. Unreadable metadata
    // comes back as 0×0 with no duration.
    val source = videoShot(ctx, uri)
    // Too long to fit the size cap even at the fallback bitrate.
    if (videoTooLong(source.seconds)) return Prepared.Refused(Refusal.VideoLong)
    // A video whose short edge is at most 720 and whose size is at most 50 MB is copied unchanged,
    // with its original name and MIME. A 0×0 size never triggers scaling, so only a known byte
    // count over the cap forces a re-encode.
    if (!needsSqueeze(source.width, source.height, source.bytes)) {
        val cached = copyToCache(ctx, uri, name) ?: return Prepared.Refused(Refusal.Unreadable)
        return Prepared.Ready(
            withVideoFacts(
                ctx,
                PreparedAttachment(cached, name, mime, "video", source.seconds, true, ctx.getString(R.string.chat_video)),
            ),
        )
    }
    // Scale the short edge down and try the main bitrate, then the fallback, until the output fits.
    val target = videoSendSize(source.width, source.height)
    // target is null when only the byte size is too large; squeeze then keeps the resolution and
    // changes only the bitrate. Each attempt restarts the shown progress at 0.
    for (bitrate in listOf(SEND_VIDEO_BITRATE, SEND_VIDEO_FALLBACK_BITRATE)) {
        onStage(R.string.attach_squeezing_percent, 0)
        val file = squeeze(ctx, uri, target, bitrate) {
            onStage(R.string.attach_squeezing_percent, it)
        } ?: return Prepared.Refused(Refusal.VideoFailed)
        // Only the finished file's real length is checked against the 50 MB cap. An output over
        // the cap is deleted, and the next, lower bitrate is tried.
        if (file.length() <= 52_428_800L) {
            val out = withVideoFacts(
                ctx,
                PreparedAttachment(
                    file = file,
                    filename = name.substringBeforeLast('.', name) + ".mp4",
                    mimeType = "video/mp4",
                    type = "video",
                    duration = source.seconds,
                    temporary = true,
                    sendingLabel = ctx.getString(R.string.chat_video),
                ),
            )
            return Prepared.Ready(out)
        }
        file.delete()
    }
    // Reached when both bitrates produced files over 50 MB.
    return Prepared.Refused(Refusal.TooBig)
}

/**
 * Adds the prepared video file's width, height and poster, when they can be read.
 */
private fun withVideoFacts(ctx: Context, attachment: PreparedAttachment): PreparedAttachment {
    // Reads the facts from the local prepared file rather than the source URI, so they describe
    // what is actually sent. A null result leaves the attachment unchanged.
    val facts = describeLocalVideo(attachment.file, ctx.cacheDir) ?: return attachment
    return attachment.copy(width = facts.width, height = facts.height, poster = facts.poster)
}

/** Shared video transform constants. */
const val SEND_VIDEO_BITRATE: Int = 3000000
/**
 * The second attempt for videos whose output at the main bitrate still exceeded 50 MB. It is also
 * the default rate videoTooLong checks against.
 */
const val SEND_VIDEO_FALLBACK_BITRATE: Int = 1600000
/**
 * Used only by videoTooLong, as the audio share of its size estimate.
 */
const val SEND_AUDIO_BITRATE: Int = 128000
/**
 * The default target for the shorter side in videoSendSize.
 */
const val SEND_VIDEO_SHORT_EDGE: Int = 720

/**
 * How often squeeze asks the running transformer for its progress.
 */
private const val PROGRESS_POLL_MS = 300L

/**
 * The even-sided size a video is scaled to so that its short edge is [shortEdge], or null when it
 * is already small enough or its size is unknown.
 */
fun videoSendSize(width: Int, height: Int, shortEdge: Int = SEND_VIDEO_SHORT_EDGE): Pair<Int, Int>? {
    // Non-positive sizes, which is how unreadable metadata arrives, return null, so no scaling is
    // requested.
    if (width > 0 && height > 0) {
        val min = Math.min(width, height)
        if (min <= shortEdge) return null
        // For example, 1920×1080 has a short edge of 1080 and a scale of 720/1080 ≈ 0.667, giving
        // 1280×720; a portrait 1080×1920 gives 720×1280.
        val scale = shortEdge.toDouble() / min
        return evenSide(width * scale) to evenSide(height * scale)
    }
    return null
}

private fun evenSide(value: Double): Int {
    // Rounds to the nearest integer, drops an odd result to the even number below, and never goes
    // under 2: 853.3 rounds to 853 and becomes 852.
    return (Math.round(value).toInt() / 2 * 2).coerceAtLeast(2)
}

/**
 * Whether a video of [seconds] would exceed the 50 MB cap at [bitrate] plus the audio bitrate.
 */
fun videoTooLong(seconds: Double?, bitrate: Int = SEND_VIDEO_FALLBACK_BITRATE): Boolean {
    if (seconds != null) {
        // A zero or negative duration is never refused.
        if (seconds <= 0.0) return false
        // Estimates bytes as seconds × (video + audio bits per second) / 8. At the defaults that
        // is 1,728,000 bits/s, or 216,000 bytes/s, so the limit is about 242.7 seconds.
        if (seconds * (bitrate + SEND_AUDIO_BITRATE) / 8.0 > 52_428_800.0) return true
    }
    // An unknown duration is not refused here; the size check after encoding in prepareVideo still
    // applies.
    return false
}

/** Whether a source has to be re-encoded before chat send. */
fun needsSqueeze(width: Int, height: Int, bytes: Long?): Boolean {
    // True for a short edge above 720 or a known size above 50 MB. For example, a 1280×720 clip of
    // 60 MB needs it, while a 720p clip of 40 MB does not.
    return videoSendSize(width, height) != null || (bytes != null && bytes > 52_428_800L)
}

private fun videoShot(ctx: Context, uri: Uri): VideoShot {
    // The byte size is read before the metadata, so it survives a failed metadata read.
    val bytes = fileSize(ctx, uri)
    val md = MediaMetadataRetriever()
    // Any failure while setting the source or reading keys yields 0×0 and no duration. Later, that
    // means no scaling and no length refusal.
    val shot = runCatching {
        md.setDataSource(ctx, uri)
        // A missing or non-numeric value reads as 0, which for rotation means no swap.
        fun meta(key: Int) = md.extractMetadata(key)?.toIntOrNull() ?: 0
        var w = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        var h = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        val rotation = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        // A 90/270 rotation tag means the displayed frame is the coded frame turned on its side.
        if (rotation % 180 != 0) {
            val t = w
            w = h
            h = t
        }
        // The duration is reported in milliseconds and converted to seconds; it stays null when
        // absent or non-numeric.
        val ms = md.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull()
        VideoShot(w, h, ms?.div(1000.0), bytes)
    }.getOrElse { VideoShot(0, 0, null, bytes) }
    // Released whether or not reading succeeded; a failing release is ignored.
    runCatching { md.release() }
    return shot
}

/** Re-encodes [source] into a temp file; the finished file, or null after deleting it. */
@androidx.annotation.OptIn(UnstableApi::class)
private suspend fun squeeze(
    ctx: Context,
    source: Uri,
    size: Pair<Int, Int>?,
    videoBitrate: Int,
    onProgress: (Int) -> Unit,
): File? {
    // Created before the transcode, so the path exists for the transformer to write to and for
    // cleanup on every exit.
    val out = File.createTempFile("attach", ".mp4", ctx.cacheDir)
    // The transcode is started, observed and cancelled on the main thread.
    val ok = try {
        withContext(Dispatchers.Main) {
            // Set inside the suspend block and read by the poller and the finally cleanup. All
            // three run on the main dispatcher.
            var transformer: Transformer? = null
            // coroutineScope also waits for the poller, which is why the poller is cancelled in
            // finally before the scope can return.
            coroutineScope {
                // Polls the running export for its percentage.
                val poller = launch {
                    val holder = ProgressHolder()
                    // Loops until cancelled; delay is where the cancellation takes effect.
                    while (true) {
                        delay(PROGRESS_POLL_MS)
                        // Skips polls until the transformer has been built.
                        val running = transformer ?: continue
                        if (running.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                            onProgress(holder.progress)
                        }
                    }
                }
                try {
                    // Resumes with true on completion and false on error. The isActive checks keep
                    // a late listener call from resuming an already cancelled continuation.
                    suspendCancellableCoroutine<Boolean> { cont ->
                        val started = Transformer.Builder(ctx)
                            .setVideoMimeType(MimeTypes.VIDEO_H264)
                            .setAudioMimeType(MimeTypes.AUDIO_AAC)
                            .setEncoderFactory(
                                DefaultEncoderFactory.Builder(ctx)
                                    .setRequestedVideoEncoderSettings(
                                        VideoEncoderSettings.Builder().setBitrate(videoBitrate).build(),
                                    )
                                    .build(),
                            )
                            .addListener(object : Transformer.Listener {
                                override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                                    if (cont.isActive) cont.resume(true)
                                }

                                override fun onError(
                                    composition: Composition,
                                    exportResult: ExportResult,
                                    exportException: ExportException,
                                ) {
                                    if (cont.isActive) cont.resume(false)
                                }
                            })
                            .build()
                        // Published before start so that the poller and the finally block can
                        // reach it.
                        transformer = started
                        // A null size keeps the source resolution. Otherwise each frame is scaled
                        // to fit the even-sided target.
                        val effects = if (size == null) {
                            Effects.EMPTY
                        } else {
                            Effects(
                                emptyList(),
                                listOf(
                                    Presentation.createForWidthAndHeight(
                                        size.first,
                                        size.second,
                                        Presentation.LAYOUT_SCALE_TO_FIT,
                                    ),
                                ),
                            )
                        }
                        // Writes to the temp file's path. start returns immediately, and the
                        // listener later resumes cont.
                        started.start(
                            EditedMediaItem.Builder(MediaItem.fromUri(source)).setEffects(effects).build(),
                            out.absolutePath,
                        )
                    }
                } finally {
                    // Runs on success, error and cancellation alike. It stops polling so that
                    // coroutineScope can finish, and cancels the transformer.
                    poller.cancel()
                    transformer?.cancel()
                }
            }
        }
    } catch (cancelled: CancellationException) {
        // A cancelled pick must not leave a temp rendition behind.
        out.delete()
        // Rethrown so the caller's cancellation carries on after the cleanup.
        throw cancelled
    }
    // A reported success still needs a non-empty output file. Otherwise the temp file is removed,
    // and null tells prepareVideo the encode failed.
    return if (ok && out.exists() && out.length() != 0L) {
        out
    } else {
        out.delete()
        null
    }
}

/**
 * Copies the picked content to a temp file in the app cache; null when it cannot be read.
 */
private suspend fun copyToCache(ctx: Context, uri: Uri, name: String): File? = withContext(Dispatchers.IO) {
    // The outer runCatching covers a failure to create the temp file; the inner one covers opening
    // and copying.
    runCatching {
        // Keeps the picked name's extension, so report.pdf gives .pdf. A name with no dot, or one
        // ending in a dot, gets .bin.
        val ext = name.substringAfterLast('.', "").takeIf { it.isNotBlank() }?.let { ".$it" } ?: ".bin"
        val out = File.createTempFile("attach", ext, ctx.cacheDir)
        runCatching {
            // A null stream from the resolver and any error while copying both lead to deleting
            // the partial temp file and returning null.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { input.copyTo(it) }
                out
            }
        }.getOrNull() ?: run {
            out.delete()
            null
        }
    }.getOrNull()
}

private fun fileSize(ctx: Context, uri: Uri): Long? = runCatching {
    // The provider-reported size in bytes. It is null when the column is missing or empty or the
    // query fails, and callers treat that as unknown rather than too big.
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (column >= 0 && cursor.moveToFirst() && !cursor.isNull(column)) cursor.getLong(column) else null
    }
}.getOrNull()

private fun displayName(ctx: Context, uri: Uri): String = ctx.contentResolver.query(uri, null, null, null, null)
    ?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // A null display name also falls through to the fallbacks below: the URI's last path
        // segment, then the localized generic file label.
        if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
    }
    ?: uri.lastPathSegment?.substringAfterLast('/')
    ?: ctx.getString(R.string.chat_file)

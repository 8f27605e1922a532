/*
 * Shows a chat's shared media, files and links as switchable tabs, fetching each tab's kind from
 * `app.api.sharedMedia` at most once per chat. `ProfileMediaTabs` holds the tab index, the media
 * filter, a per-kind cache of fetched messages and a loading flag, all remembered under `chatId`
 * so that opening another chat starts them afresh. After a kind is cached, the body shows one of
 * several branches: a spinner, an empty note, filter chips over a square grid, file rows, or link
 * rows. Taps on media and files look up the asset's host message in an id map, so the caller
 * receives the message's `ProtectedIn` with the item. The `MediaItem` extensions at the end sort
 * items into pictures, clips and documents by their `type` string.
 */
package org.lorvavex.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlin.coroutines.cancellation.CancellationException
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ProtectedIn
import org.lorvavex.app.data.ViewerGuard
import org.lorvavex.app.data.formatSize
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.glow
import org.lorvavex.app.design.goldChrome
import org.lorvavex.app.design.rememberEnergy
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.TextLinks
import org.lorvavex.app.ui.chat.daySeparatorText
import org.lorvavex.app.ui.chat.rememberInlinePreview
import org.lorvavex.app.ui.chat.rememberMotionModel
import org.lorvavex.app.ui.common.FalconSegmented
import org.lorvavex.app.ui.common.LinkRouter
import org.lorvavex.app.ui.common.gridColumns
import org.lorvavex.app.ui.common.pressAlpha

/**
 * The Media / Files / Links browser. [tabs] picks and orders the tabs, [style] restyles their
 * switcher; the loading, rows and empty states are shared.
 */
@Composable
fun ProfileMediaTabs(
    app: AppContainer,
    chatId: String,
    onOpenImage: (items: List<MediaItem>, index: Int, guard: ViewerGuard) -> Unit,
    onOpenVideo: (MediaItem, ProtectedIn?) -> Unit,
    onOpenFile: (MediaItem, ProtectedIn?) -> Unit,
    protectionOf: (Message) -> ProtectedIn?,
    modifier: Modifier = Modifier,
    tabs: List<MediaTab> = MediaTab.entries,
    style: MediaTabsStyle = MediaTabsStyle.Standard,
) {
    val c = Falcon.colors
    // The index is reset to 0 for each new chat. It is an index into `tabs`, not a tab, so it can
    // point past the end if a caller passes a shorter list.
    var tab by remember(chatId) { mutableIntStateOf(0) }
    // An out-of-range index falls back to the first tab, or to Media when `tabs` is empty. For
    // example, with `tabs = [Files, Links]` and `tab = 5`, the Files tab is selected.
    val selected = tabs.getOrElse(tab) { tabs.firstOrNull() ?: MediaTab.Media }
    // Kind filter of the Media tab.
    var filter by remember(chatId) { mutableStateOf(MediaFilter.All) }
    // Fetched rows cached per kind for the chat's lifetime.
    val cache = remember(chatId) { mutableStateMapOf<String, List<Message>>() }
    // The spinner only shows while this flag is on and the selected kind has no rows.
    var loading by remember(chatId) { mutableStateOf(false) }
    // The selected tab's kind is the key for both the fetch effect and the cache, so switching
    // tabs cancels the running effect and starts one for the new kind.
    val kind = selected.kind

    // Fetches each kind once; a failed fetch settles as empty, never fatal.
    LaunchedEffect(chatId, kind) {
        // A kind already in the cache, including one stored empty after a failure, is never
        // fetched again while `chatId` stays the same.
        if (kind in cache) {
            loading = false
            return@LaunchedEffect
        }
        // The flag is set before the call so the spinner covers the whole request.
        loading = true
        try {
            // `runCatching` also catches coroutine cancellation, which is why the next line
            // rethrows it instead of caching an empty list.
            val result = runCatching { app.api.sharedMedia(chatId, kind) }
            // A cancelled fetch leaves the kind unloaded.
            result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
            // Any other failure stores an empty list, so the tab shows its empty note and the kind
            // counts as loaded.
            cache[kind] = result.getOrDefault(emptyList())
        } finally {
            // The flag is cleared even when the fetch is cancelled, for example when the user
            // switches tabs mid-request.
            loading = false
        }
    }

    // Rows stay empty until the effect stores the kind. The empty-state branch therefore also
    // covers a failed fetch.
    val rows = cache[kind] ?: emptyList()
    // Maps each asset id to its host message, so a tapped asset finds its protection.
    val hosts = remember(rows) { rows.flatMap { msg -> msg.media.map { it.id to msg } }.toMap() }
    // One guard is built over all loaded rows, marking messages that have a protection. It is
    // handed to every image open, and rebuilt when the rows or the `protectionOf` instance change.
    val viewerGuard = remember(rows, protectionOf) {
        ViewerGuard.of(rows) { protectionOf(it) != null }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The titles follow the order of `tabs`, so the index the control reports is also the
        // index into `tabs` used above.
        val titles = tabs.map { stringResource(it.title) }
        // Both switchers write the same `tab` state and carry the same test tag; only their look
        // differs.
        when (style) {
            MediaTabsStyle.Standard ->
                FalconSegmented(titles, tab, { tab = it }, Modifier.padding(horizontal = 16.dp)
                    .testTag("profile.media.tabs"))
            MediaTabsStyle.Gold ->
                GoldSegmented(titles, tab, { tab = it }, Modifier.align(Alignment.CenterHorizontally)
                    .testTag("profile.media.tabs"))
        }

        when {
            // The spinner appears only when nothing is cached yet for this kind.
            loading && rows.isEmpty() ->
                Box(Modifier.fillMaxWidth().padding(vertical = 30.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = c.accent)
                }
            // The empty note is chosen per tab and shows for both an empty result and a failed
            // fetch.
            rows.isEmpty() -> Text(
                stringResource(
                    when (selected) {
                        MediaTab.Media -> R.string.profile_media_empty
                        MediaTab.Files -> R.string.profile_files_empty
                        MediaTab.Links -> R.string.profile_links_empty
                    },
                ),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 30.dp),
                color = c.textTertiary,
                textAlign = TextAlign.Center,
                style = FalconType.footnote,
            )
            selected == MediaTab.Media -> {
                // Assets are flattened from all rows and kept only if they are pictures or clips,
                // then listed in the reverse of the fetched order.
                val media = rows.flatMap { it.media }.filter { it.isPicture() || it.isClip() }.reversed()
                // The chips are counted over the unfiltered list, so a chip's count does not
                // shrink when another filter is active.
                MediaFilterRow(media, filter, hideSingleKind = style == MediaTabsStyle.Gold) { filter = it }
                // The grid gets only the assets the filter keeps. Image opens carry the shared
                // guard, video opens carry the host message's protection, and Gold uses tighter
                // padding and corners.
                MediaGridRows(media.filter { filter.keeps(it) }, onOpenImage = { items, i -> onOpenImage(items, i, viewerGuard) }, onOpenVideo = { item -> onOpenVideo(item, protectionFor(hosts, protectionOf, item)) }, sidePadding = if (style == MediaTabsStyle.Gold) 4.dp else 12.dp, corner = if (style == MediaTabsStyle.Gold) 6.dp else 8.dp)
            }
            selected == MediaTab.Files -> {
                // A file is any asset that is not a picture, clip, audio or voice item, in reverse
                // fetched order.
                val files = rows.flatMap { it.media }.filter { it.isDocument() }.reversed()
                FileRows(files, onOpen = { item -> onOpenFile(item, protectionFor(hosts, protectionOf, item)) })
            }
            // Links: one row per message that carries a link.
            else -> LinkRows(rows.reversed())
        }
    }
}

/** The protection of a tapped asset's host message; null when no loaded message holds it. */
private fun protectionFor(
    hosts: Map<String, Message>,
    protectionOf: (Message) -> ProtectedIn?,
    item: MediaItem,
): ProtectedIn? = hosts[item.id]?.let(protectionOf)

/**
 * Gold segmented control: a chrome pill whose selected item carries a glowing gold lozenge.
 */
@Composable
private fun GoldSegmented(
    items: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selecting a segment reports its index; tapping the segment that is already selected does
    // nothing and gives no haptic.
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // With no titles the control draws nothing at all.
    if (items.isEmpty()) return
    CapFontScale(1.24f) {
        Row(
            modifier = modifier.goldChrome(CircleShape, 6.dp).padding(3.dp).selectableGroup(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each title becomes a selectable with the Tab role inside a selectable group, so
            // accessibility services read the row as one tab set.
            items.forEachIndexed { index, title ->
                val on = index == selected
                // Only the selected segment gets the glow, the gold gradient and the border.
                // Unselected segments are only clipped, which keeps their press ripple round.
                val pill = if (on) {
                    Modifier.glow(CircleShape, c.chatBarGlow, 8.dp)
                        .clip(CircleShape)
                        .background(
                            Brush.verticalGradient(
                                listOf(c.chatsGold.copy(alpha = 0.34f), c.chatsGold.copy(alpha = 0.1f)),
                            ),
                        )
                        .border(1.dp, c.chatsGold.copy(alpha = 0.75f), CircleShape)
                } else {
                    Modifier.clip(CircleShape)
                }
                // The 104dp minimum width and 34dp minimum height keep short titles at an even
                // segment size.
                Box(
                    modifier = Modifier.widthIn(min = 104.dp).defaultMinSize(minHeight = 34.dp).then(pill)
                        .selectable(
                            selected = on,
                            role = Role.Tab,
                            onClick = { if (!on) { FalconHaptics.tap(haptics); onSelect(index) } },
                        )
                        .padding(horizontal = 18.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The selected title switches gold tone by theme darkness and weight by
                    // selection.
                    Text(
                        title,
                        color = if (!on) c.textSecondary else if (c.isDark) c.chatsGoldStrong else c.chatsGoldText,
                        maxLines = 1,
                        style = FalconType.subheadline.copy(
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }
}

/** Media-kind chips. A kind is offered only when the loaded set actually holds one; "All"
 *  always stands. */
@Composable
private fun MediaFilterRow(
    media: List<MediaItem>,
    selected: MediaFilter,
    hideSingleKind: Boolean = false,
    onSelect: (MediaFilter) -> Unit,
) {
    // Each filter's count is the number of loaded assets its `keeps` accepts.
    val counts = MediaFilter.entries.associateWith { filter -> media.count(filter::keeps) }
    // "All" is always listed; any other kind is listed only if its count is above 0. If only one
    // kind is present, the list is [All, that kind]: Standard shows the row (2 > 1) but Gold hides
    // it (2 <= 2). Empty media leaves [All] alone and hides the row in both styles.
    val kinds = MediaFilter.entries.filter { it == MediaFilter.All || counts.getValue(it) > 0 }
    // With hideSingleKind, a lone kind beside "All" would only duplicate it, so the row hides.
    if (kinds.size <= if (hideSingleKind) 2 else 1) return
    // Top-aligned so a grown (two-line) chip keeps its siblings' first line level.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .selectableGroup().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each chip shows the total count for its kind and reports its own filter when tapped.
        for (kind in kinds) MediaFilterChip(stringResource(kind.title), counts.getValue(kind), kind == selected, kind.tag) { onSelect(kind) }
    }
}

/** One media-kind pill: accent lozenge when active, with that kind's browse count. */
@Composable
private fun MediaFilterChip(
    title: String,
    count: Int,
    selected: Boolean,
    tag: String,
    onClick: () -> Unit,
) {
    // Tapping an already selected chip does nothing and gives no haptic.
    val c = Falcon.colors
    val haptics = rememberHaptics()
    // This interaction source is shared by `selectable` and `pressAlpha`, so with the indication
    // off a press dims the chip instead of showing a ripple.
    val press = remember { MutableInteractionSource() }
    // The selected chip uses the accent gradient; the others use the secondary surface colour.
    val background = if (selected) Modifier.clip(CircleShape).background(c.accentGradient)
    else Modifier.clip(CircleShape).background(c.surfaceSecondary)
    CapFontScale(1.24f) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            modifier = Modifier
                .selectable(
                    selected = selected,
                    interactionSource = press,
                    indication = null,
                    role = Role.Tab,
                ) { if (!selected) { FalconHaptics.tap(haptics); onClick() } }
                .pressAlpha(press)
                .then(background)
                .padding(horizontal = 12.dp, vertical = 7.dp)
                .testTag("media.filter.$tag"),
        ) {
            // The label and count switch to on-accent colours while selected, with the count at
            // 70% alpha.
            Text(
                title,
                color = if (selected) c.onAccent else c.textSecondary,
                maxLines = 1,
                style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                count.toString(),
                color = if (selected) c.onAccent.copy(alpha = 0.7f) else c.textTertiary,
                maxLines = 1,
                style = FalconType.caption1.copy(fontWeight = FontWeight.Medium),
            )
        }
    }
}

/** Grid of equal square cells; the last row keeps its left alignment. */
@Composable
private fun MediaGridRows(
    media: List<MediaItem>,
    onOpenImage: (List<MediaItem>, Int) -> Unit,
    onOpenVideo: (MediaItem) -> Unit,
    sidePadding: Dp = 12.dp,
    corner: Dp = 8.dp,
) {
    // The viewer only gets pictures, so clips do not take up positions in it. With `[clip, imgA,
    // imgB]`, tapping imgB opens index 1 of `[imgA, imgB]`.
    val images = media.filter { it.isPicture() }
    // Spacers keep the last row's cells at the columns' grid widths.
    val cols = gridColumns(3, 130.dp)
    // Rows and cells are both spaced 3dp apart, so the gaps are the same in both directions.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = sidePadding),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Assets fill rows of `cols` in list order. Seven assets in three columns give rows of 3,
        // 3 and 1.
        for (row in media.chunked(cols)) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (item in row) {
                    // Each cell weighs 1, so every row splits its width equally. `indexOf` finds
                    // the first equal item and returns -1 if none matches, which the tap turns
                    // into 0.
                    MediaCell(
                        item, Modifier.weight(1f), corner = corner,
                        onClick = {
                            if (item.isClip()) onOpenVideo(item)
                            else onOpenImage(images, images.indexOf(item).coerceAtLeast(0))
                        },
                    )
                }
                // Empty weighted spacers pad the short last row. A one-item last row in three
                // columns gets two spacers, so that cell keeps a full column's width.
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Draws one square asset: a blurred inline preview, the loaded image over it, and a play badge for
 * clips.
 */
@Composable
private fun MediaCell(item: MediaItem, modifier: Modifier, onClick: () -> Unit, corner: Dp = 8.dp) {
    val c = Falcon.colors
    // A blurred inline preview sits behind the image while it loads.
    val blurPainter = rememberInlinePreview(item.thumbnail)
    // A clip shows its poster thumbnail when it has one.
    val clip = item.isClip()
    val isGif = item.isGif()
    // A GIF cell animates only as far as the energy settings allow; stills always decode.
    val animate = if (isGif) rememberEnergy().playsGIF else true
    // The square shape comes from `aspectRatio(1f)` on the weighted width. Clipping before
    // `clickable` keeps the press ripple inside the rounded corners.
    Box(
        modifier = modifier.aspectRatio(1f).clip(RoundedCornerShape(corner)).background(c.surfaceTertiary).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The preview is drawn first, so the loaded image covers it once ready; nothing is drawn
        // here when no preview can be made.
        if (blurPainter != null) {
            Image(blurPainter, null, modifier = Modifier.matchParentSize().blur(6.dp), contentScale = ContentScale.Crop)
        }
        // A clip without a thumbnail falls back to its own URL. Pictures always load their URL,
        // animated only when `animate` allows it.
        AsyncImage(
            rememberMotionModel(MediaAccess.url(if (clip) item.thumbnail ?: item.url else item.url), animate),
            contentDescription = stringResource(if (clip) R.string.chat_video else R.string.chat_photo),
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Only clips get the play badge; pictures and GIFs show no overlay.
        if (clip) {
            // Matte the control on 45% black so the cell reads as a video, not an unloaded frame.
            // The glyph leans right to look centered inside the circle.
            Box(
                modifier = Modifier.size(30.dp).clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .border(1.dp, Color.White.copy(alpha = 0.25f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.PlayArrow, null, tint = Color.White, modifier = Modifier.size(14.dp).offset(x = 1.dp))
            }
        }
    }
}

/** One row per file with its name and size; the row itself is the tap target. */
@Composable
private fun FileRows(files: List<MediaItem>, onOpen: (MediaItem) -> Unit) {
    // File sizes are formatted with the local `Context` from the composition.
    val c = Falcon.colors
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth()) {
        for (item in files) {
            AttachmentRow(icon = { tint -> Icon(Icons.Filled.List, null, tint = tint) }, onClick = { onOpen(item) }) {
                // A file without a name shows the generic file label, cut to one line with an
                // ellipsis.
                Text(item.filename ?: stringResource(R.string.chat_file), color = c.textPrimary, style = FalconType.subheadline.copy(fontSize = 14.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The size line is left out when the asset has no size.
                item.size?.let { Text(formatSize(context, it), color = c.textTertiary, style = FalconType.caption2, maxLines = 1) }
            }
        }
    }
}

/** One row per message carrying a link; the row itself is the tap target. */
@Composable
private fun LinkRows(messages: List<Message>) {
    val c = Falcon.colors
    // Links open through LinkRouter; a failing URI handler is ignored.
    val uriHandler = LocalUriHandler.current
    Column(Modifier.fillMaxWidth()) {
        for (msg in messages) {
            // Messages with no content, or with content that holds no link, are skipped, so there
            // can be fewer rows than messages.
            val link = firstLink(msg.content ?: continue) ?: continue
            // Each link row shows the message's day text under the link.
            val day = daySeparatorText(msg.createdAt)
            // The row hands the link to `LinkRouter` together with a fallback that opens it
            // through the URI handler.
            AttachmentRow(icon = { tint -> Icon(Icons.Filled.Share, null, tint = tint) }, onClick = {
                LinkRouter.open(link) { runCatching { uriHandler.openUri(it) } }
            }) {
                Text(link, color = c.accentLight, style = FalconType.footnote, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(day, color = c.textTertiary, style = FalconType.caption2, maxLines = 1)
            }
        }
    }
}

/** The shared row shape of the Files and Links tabs: a 38dp tinted glyph badge beside the content. */
@Composable
private fun AttachmentRow(
    icon: @Composable (Color) -> Unit,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    val c = Falcon.colors
    // As in the filter chips, the shared source with no indication makes a press dim the row
    // through `pressAlpha` instead of rippling.
    val press = remember { MutableInteractionSource() }
    // Both the file and link rows use this wrapper with a scale factor of 1.65.
    CapFontScale(1.65f) {
        Row(
            Modifier.fillMaxWidth().clickable(interactionSource = press, indication = null, onClick = onClick).pressAlpha(press).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(c.surfaceTertiary),
                contentAlignment = Alignment.Center,
            ) {
                // The icon slot gets the accent colour, so both file and link glyphs share one
                // tint.
                icon(c.accent)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { content() }
        }
    }
}

/**
 * An item counts as a GIF by its type or by its URL extension, ignoring case either way. So an
 * "image" item whose URL ends in ".GIF" still plays under the GIF energy rule.
 */
internal fun MediaItem.isGif(): Boolean =
    type.equals("gif", ignoreCase = true) || url.endsWith(".gif", ignoreCase = true)

/**
 * Picture detection compares the type exactly, so only lowercase "image" and "gif" count.
 */
internal fun MediaItem.isPicture(): Boolean = type == "image" || type == "gif"

/**
 * Both "video" and "video_note" items open through the video callback and show the play badge.
 */
internal fun MediaItem.isClip(): Boolean = type == "video" || type == "video_note"

/**
 * Anything not caught by the earlier checks is a document. An "audio" item is left out, while any
 * other unlisted type lands in the Files tab.
 */
private fun MediaItem.isDocument(): Boolean =
    !isPicture() && !isClip() && type != "audio" && type != "voice"

/** First link in [text]. */
private fun firstLink(text: String): String? = TextLinks.first(text)

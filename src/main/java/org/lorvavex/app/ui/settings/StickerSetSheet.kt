/*
 * Shows one sticker set, chosen by slug, in a modal bottom sheet. A LaunchedEffect loads the set
 * and reruns when the slug or the retry counter changes. Each composition derives a footer state
 * from the loaded info, the user's id and the user's packs. Add and remove run on the app-wide
 * scope: they clear busy, show a notice, refresh the user's packs and then dismiss.
 * StickerSetEffect mounts the sheet for the pending link slug, keyed by that slug, and dismissing
 * consumes the link. Reporting opens ReportSheet for the set's owner; once a report is sent, the
 * set id is recorded and closing the report also closes the sheet.
 */
package org.lorvavex.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StickerLinks
import org.lorvavex.app.data.StickerSetInfo
import org.lorvavex.app.data.StickerSetState
import org.lorvavex.app.data.StickerStore
import org.lorvavex.app.data.addStickerPack
import org.lorvavex.app.data.channelCode
import org.lorvavex.app.data.removeStickerPack
import org.lorvavex.app.data.stickerSetRemovable
import org.lorvavex.app.data.stickerSetReportable
import org.lorvavex.app.data.stickerSetState
import org.lorvavex.app.data.stickerSetUrl
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.ServerText
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.ReportSheet
import org.lorvavex.app.ui.chat.StickerImage
import org.lorvavex.app.ui.common.CapsuleButton
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * Bottom sheet for a sticker set opened by its slug: the set's sticker grid, an add / installed / own footer,
 * and a ⋯ menu with copy link, share and (for sets that are not the user's own) report.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StickerSetSheet(app: AppContainer, slug: String, onDismiss: () -> Unit) {
    val c = Falcon.colors
    val ctx = LocalContext.current
    val haptics = rememberHaptics()
    val clipboard = LocalClipboard.current
    val configuration = LocalConfiguration.current
    val scope = rememberCoroutineScope()
    // Remembered per AppContainer, so every recomposition reuses the same store, and the add and
    // remove handlers refresh the packs of that same instance.
    val stickerStore = remember(app) { StickerStore(app.appContext) }
    // Screens shorter than 700dp skip the half-expanded stop and open fully; for example, a
    // 640dp-tall screen gives skipPartiallyExpanded = true.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = configuration.screenHeightDp < 700)

    // State remembered with slug as a key resets to its initial value when the slug changes; the
    // unkeyed flags below keep their values across such a change.
    var info by remember(slug) { mutableStateOf<StickerSetInfo?>(null) }
    // Not keyed by slug; loadStickerSet reads and writes it through lambdas, and it is later
    // passed to stickerSetState and stickerSetReportable, and to loadPacks as an empty string
    // while still null.
    var myId by remember { mutableStateOf<String?>(null) }
    // Stays null until the load supplies the user's packs; stickerSetState receives it together
    // with info and myId.
    var myPacks by remember(slug) { mutableStateOf<Set<String>?>(null) }
    // Only a 404 sets this flag, and the load effect never clears it, unlike loadFailed; the gone
    // message offers no retry, so nothing restarts the load from that state.
    var gone by remember(slug) { mutableStateOf(false) }
    var loadFailed by remember(slug) { mutableStateOf(false) }
    // Counter used only as a LaunchedEffect key; incrementing it from the retry button restarts
    // the load.
    var retry by remember(slug) { mutableIntStateOf(0) }
    // Guards add and remove against double taps; each handler clears it after its API call
    // returns, whether the call succeeded or failed.
    var busy by remember(slug) { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var confirmRemove by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    // Set when a report is sent, so the later dismissal of the report sheet also dismisses this
    // sheet.
    var reportHidden by remember { mutableStateOf(false) }

    // Runs on first composition and again on each slug or retry change, cancelling the previous
    // run; loadFailed is cleared first so a retry shows the grid placeholders again instead of the
    // error.
    LaunchedEffect(slug, retry) {
        loadFailed = false
        try {
            // coroutineScope waits for any coroutine started inside it, and their failures are
            // rethrown here into the catch blocks below.
            coroutineScope {
                // State is passed as getter and setter lambdas, so the loader reads the latest
                // values and its writes go straight into the composition state.
                loadStickerSet(
                    app = app,
                    slug = slug,
                    stickerStore = stickerStore,
                    myId = { myId },
                    setMyId = { myId = it },
                    myPacks = { myPacks },
                    setMyPacks = { myPacks = it },
                    setInfo = { info = it },
                )
            }
        } catch (cancelled: CancellationException) {
            // Cancellation must propagate.
            throw cancelled
        } catch (failure: Throwable) {
            // Only an ApiException with status 404 counts as gone; every other failure, such as a
            // 500 or a network error, shows the retry message instead.
            if (failure is ApiException && failure.status == 404) gone = true else loadFailed = true
        }
    }

    // Local snapshot of the delegated info property, so null checks smart-cast and the lambdas
    // below capture one fixed set object.
    val current = info
    // Recomputed every composition from the loaded info, the user's id and the user's packs.
    val state = current?.let { stickerSetState(it, myId, myPacks) }
    // A swipe down or a tap on the scrim calls onDismiss directly; the sheet keeps no close state
    // of its own.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.surfaceSecondary,
    ) {
        // With an 800dp-tall screen the cap is 800 × 0.88 = 704dp, and only the weighted grid area
        // shrinks to fit under it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    // Cap the sheet height and keep the content above the navigation bars.
                    .heightIn(max = (configuration.screenHeightDp * 0.88f).dp)
                    .navigationBarsPadding()
                    .semantics { testTagsAsResourceId = true }
                    .testTag("stickerset.sheet"),
        ) {
            CapFontScale(1.65f) {
                // Header: kicker + title + count, ⋯ (copy-link/share/report).
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        // The kicker is drawn in every state, including gone and load-failed, so
                        // the header never collapses.
                        Text(
                            text = stringResource(R.string.stickerset_kicker).uppercase(),
                            color = c.chatsGoldText,
                            style =
                                TextStyle(
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    letterSpacing = 0.6.sp,
                                ),
                        )
                        // The title is hidden on gone or failure; while loading, a single space
                        // keeps its line height so the header does not jump when the title
                        // arrives.
                        if (!gone && !loadFailed) {
                            Text(
                                text = info?.title ?: " ",
                                modifier = Modifier.testTag("stickerset.title"),
                                color = c.textPrimary,
                                style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The count appears only once the set is loaded, and it uses the stickers
                        // list size for both the plural choice and the number.
                        if (current != null) {
                            Text(
                                text =
                                    pluralStringResource(
                                        R.plurals.stickerset_count,
                                        current.stickers.size,
                                        current.stickers.size,
                                    ),
                                modifier = Modifier.testTag("stickerset.count"),
                                color = c.textSecondary,
                                style = FalconType.subheadline,
                            )
                        }
                    }
                    // The ⋯ button and menu appear only after loading, because every menu item
                    // needs the loaded set.
                    if (current != null) {
                        Box {
                            // The outer 44dp circle is the touch target, and the inner 32dp circle
                            // is the visible button.
                            Box(
                                modifier =
                                    Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .clickable { menuOpen = true }
                                        .testTag("stickerset.more"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Box(
                                    modifier = Modifier.size(32.dp).clip(CircleShape).background(c.surfaceTertiary),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        Icons.Filled.MoreHoriz,
                                        contentDescription = stringResource(R.string.a11y_more),
                                        modifier = Modifier.size(20.dp),
                                        tint = c.accent,
                                    )
                                }
                            }
                            // The menu sits inside the same Box as the button, so it is anchored
                            // to it; every item closes the menu before acting.
                            FalconMenu(expanded = menuOpen, onDismiss = { menuOpen = false }) {
                                // The copy runs on the sheet's remembered coroutine scope, and the
                                // "copied" notice is shown at once without waiting for the copy to
                                // finish.
                                FalconMenuItem(
                                    title = stringResource(R.string.stickerset_copy_link),
                                    icon = Icons.Outlined.ContentCopy,
                                    onClick = {
                                        menuOpen = false
                                        scope.launch { StickerSetLinkCopier(clipboard, current).copy() }
                                        Notices.show(ctx.getString(R.string.stickerset_link_copied))
                                    },
                                    modifier = Modifier.testTag("stickerset.copyLink"),
                                )
                                // Sends the set URL as plain text through a system chooser;
                                // runCatching swallows any startActivity failure, so the menu
                                // simply closes.
                                FalconMenuItem(
                                    title = stringResource(R.string.stickerset_share),
                                    icon = Icons.Outlined.Share,
                                    onClick = {
                                        menuOpen = false
                                        val url = stickerSetUrl(current.slug)
                                        val send =
                                            Intent(Intent.ACTION_SEND)
                                                .setType("text/plain")
                                                .putExtra(Intent.EXTRA_TEXT, url)
                                        runCatching { ctx.startActivity(Intent.createChooser(send, null)) }
                                    },
                                    modifier = Modifier.testTag("stickerset.share"),
                                )
                                // The report entry is listed only when stickerSetReportable
                                // accepts this set for the current user id.
                                if (stickerSetReportable(current, myId)) {
                                    FalconMenuItem(
                                        title = stringResource(R.string.stickerset_report),
                                        icon = Icons.Outlined.Report,
                                        onClick = {
                                            menuOpen = false
                                            reportOpen = true
                                        },
                                        modifier = Modifier.testTag("stickerset.report"),
                                        destructive = true,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Grid — the loaded set's stickers as a 4–5-column square grid (adaptive: ≥400dp → 5, else 4).
            val columns = if (configuration.screenWidthDp >= 400) 5 else 4
            // weight(1f, fill = false) lets the grid take the height left under the cap without
            // stretching a short sheet, so the footer stays visible below it.
            Box(
                modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Order matters: gone wins over loadFailed, and both replace the grid.
                when {
                    gone ->
                        SetMessage(
                            // Gone (404) — not a connectivity failure, so no «Проверьте соединение».
                            title = stringResource(R.string.stickerset_gone_title),
                            text = stringResource(R.string.stickerset_gone_body),
                            modifier = Modifier.testTag("stickerset.gone"),
                        )
                    // The retry button only increments the counter, which restarts the load effect
                    // keyed on it.
                    loadFailed ->
                        SetMessage(
                            title = stringResource(R.string.stickerset_load_failed),
                            text = null,
                            action = stringResource(R.string.stickerset_retry),
                            onAction = { retry++ },
                        )
                    else ->
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(columns),
                            modifier = Modifier.fillMaxWidth().testTag("stickerset.grid"),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // While info is null, columns × 2 grey squares stand in for stickers;
                            // for example, 5 columns give 10 tiles in two rows.
                            if (current == null) {
                                items(columns * 2) {
                                    Box(
                                        modifier =
                                            Modifier
                                                .aspectRatio(1f)
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(c.surfaceTertiary),
                                    )
                                }
                            } else {
                                // Each item is keyed by sticker id; lazy grids require unique
                                // keys, so ids must not repeat within one set.
                                items(current.stickers.size, key = { current.stickers[it].id }) { index ->
                                    val sticker = current.stickers[index]
                                    // A blank emoji becomes a null content description, so the
                                    // tile has no spoken label.
                                    StickerImage(
                                        url = sticker.url,
                                        contentScale = ContentScale.Fit,
                                        contentDescription = sticker.emoji.takeIf { it.isNotBlank() },
                                        modifier = Modifier.aspectRatio(1f),
                                        placeholderColor = c.surfaceTertiary,
                                    )
                                }
                            }
                        }
                }
            }

            // Footer state-switch: Добавить / В моих наборах ✓ / Ваш набор.
            if (current != null && state != null) {
                // Drawn only when both the set and its derived state exist, so the footer never
                // shows while loading, gone or failed.
                Column(
                    modifier =
                        Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The when statement covers the three StickerSetState values: add, installed
                    // with optional remove, and own.
                    when (state) {
                        // The add label is a plural built from the sticker count, given as both
                        // the quantity and the number.
                        StickerSetState.NotInstalled ->
                            CapsuleButton(
                                text =
                                    pluralStringResource(
                                        R.plurals.stickerset_add,
                                        current.stickers.size,
                                        current.stickers.size,
                                    ),
                                onClick = {
                                    if (busy) return@CapsuleButton
                                    busy = true
                                    FalconHaptics.tap(haptics)
                                    // Runs on the app scope so it outlives the sheet.
                                    app.scope.launch(Dispatchers.Main) {
                                        // runCatching turns any exception from the call into a
                                        // value; failure stays null on success.
                                        val failure =
                                            runCatching {
                                                app.api.addStickerPack(current.slug)
                                            }.exceptionOrNull()
                                        // busy is cleared before branching, so both success and
                                        // failure re-enable the button.
                                        busy = false
                                        // On failure: a warning haptic and the server or generic
                                        // message from sheetFailure, and the sheet stays open so
                                        // the user can try again.
                                        if (failure != null) {
                                            FalconHaptics.warning(haptics)
                                            Notices.show(sheetFailure(ctx, failure))
                                            return@launch
                                        }
                                        // Refresh the user's packs; a failure here is ignored.
                                        runCatching { stickerStore.loadPacks(app.api, myId.orEmpty(), force = true) }
                                        // The success feedback and dismissal come only after the
                                        // pack refresh has finished or failed, so the refreshed
                                        // packs are in place before the sheet closes.
                                        FalconHaptics.success(haptics)
                                        Notices.show(ctx.getString(R.string.stickerset_added))
                                        onDismiss()
                                    }
                                },
                                modifier = Modifier.testTag("stickerset.add"),
                                style = CapsuleStyle.PrimaryGradient,
                                busy = busy,
                            )
                        // Installed shows the grey capsule, with a remove action underneath only
                        // when stickerSetRemovable allows it.
                        StickerSetState.Installed -> {
                            GreyCapsule(
                                text = stringResource(R.string.stickerset_installed),
                                tag = "stickerset.installed",
                            )
                            // Smaller destructive «Удалить» under the grey «В моих наборах» capsule.
                            if (stickerSetRemovable(current, state)) {
                                // Disabled while busy; a tap opens the confirmation dialog instead
                                // of removing at once.
                                TextButton(
                                    onClick = { confirmRemove = true },
                                    enabled = !busy,
                                    modifier = Modifier.padding(top = 4.dp).testTag("stickerset.remove"),
                                ) {
                                    Text(
                                        stringResource(R.string.stickerset_remove),
                                        color = c.danger,
                                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                                    )
                                }
                            }
                        }
                        // Own sets get only the grey capsule, with no add or remove action.
                        StickerSetState.Own -> GreyCapsule(text = stringResource(R.string.stickerset_own), tag = "stickerset.own")
                    }
                }
            }
        }
    }

    // Confirmation before removing the set.
    if (confirmRemove && current != null) {
        // The dialog is shown only while the set is loaded; confirm closes it first and then
        // applies the same busy guard as add.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmRemove = false
                        if (busy) return@TextButton
                        busy = true
                        app.scope.launch(Dispatchers.Main) {
                            val failure =
                                runCatching {
                                    // Mirrors the add flow on the app scope, without haptics; busy
                                    // is cleared before success and failure branch.
                                    app.api.removeStickerPack(current.slug)
                                }.exceptionOrNull()
                            busy = false
                            if (failure != null) {
                                // On failure the sheet stays open, with the same message source as
                                // a failed add.
                                Notices.show(sheetFailure(ctx, failure))
                                return@launch
                            }
                            // Refresh the user's packs; a failure here is ignored.
                            runCatching { stickerStore.loadPacks(app.api, myId.orEmpty(), force = true) }
                            // Reached after the pack refresh, whatever its outcome; the notice is
                            // shown, then the sheet is dismissed.
                            Notices.show(ctx.getString(R.string.stickerset_removed))
                            onDismiss()
                        }
                    },
                ) { Text(stringResource(R.string.stickerset_remove), color = c.danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmRemove = false }) { Text(stringResource(android.R.string.cancel)) }
            },
            title = null,
            text = {
                Text(stringResource(R.string.stickerset_remove_question, current.title))
            },
            containerColor = c.surfaceSecondary,
        )
    }

    // Report the set's owner; after a successful report the set is hidden for this user.
    if (reportOpen && current != null) {
        // The report targets the set's owner, so nothing is shown while the set has no ownerId.
        current.ownerId?.let { ownerId ->
            ReportSheet(
                app = app,
                userId = ownerId,
                name = current.owner?.displayName ?: current.owner?.username ?: current.title,
                messageId = null,
                subject = "Набор стикеров «${current.title}» (${current.slug})",
                stickerSetId = current.id,
                // Close the report; once the set was hidden, close the whole sheet too.
                onDismiss = {
                    reportOpen = false
                    if (reportHidden) onDismiss()
                },
                onSent = {
                    reportHidden = true
                    HiddenStorePacks.add(ctx, current.id)
                },
            )
        }
    }
}

/**
 * Watches [StickerLinks.pending] and, once [ready], shows [StickerSetSheet] for the pending set slug.
 * Keyed per slug so a new link re-mounts the sheet; dismissing consumes the link.
 */
@Composable
fun StickerSetEffect(
    app: AppContainer,
    ready: Boolean,
) {
    // Holds the slug of the pending link, or null when no link is waiting.
    val slug by StickerLinks.pending.collectAsState()
    // Until ready is true, active stays null; the link remains pending and is shown as soon as
    // ready turns true.
    val active = slug?.takeIf { ready }
    if (active != null) {
        // key(active) gives each slug its own composition, so all remembered state, including myId
        // and the menu and report flags, starts fresh for a new link.
        key(active) {
            // Dismissing consumes exactly the slug this sheet was opened for.
            StickerSetSheet(app = app, slug = active, onDismiss = { StickerLinks.consume(active) })
        }
    }
}

/**
 * The failure message for a sticker set add/remove: the server's text for the error code if there is one,
 * else the generic explanation.
 */
private fun sheetFailure(
    ctx: Context,
    error: Throwable,
): String = ServerText.byCode(ctx, error.channelCode()) ?: error.explain(ctx, R.string.common_failed_check_connection)

/** Grey non-interactive state capsule («В моих наборах» / «Ваш набор»). */
@Composable
private fun GreyCapsule(
    text: String,
    tag: String,
) {
    val c = Falcon.colors
    CapFontScale(1.65f) {
        // The 48dp minimum height and circle clip shape the box into a pill the same height as a
        // button.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(CircleShape)
                    .background(c.surfaceTertiary)
                    .padding(horizontal = 18.dp, vertical = 14.dp)
                    .testTag(tag),
            contentAlignment = Alignment.Center,
        ) {
            // The label is grey on the tertiary surface, marking a state that cannot be tapped.
            Text(
                text,
                color = c.textSecondary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Centered state message (gone / load-failed): title + optional dim body + optional retry action. */
@Composable
private fun SetMessage(
    title: String,
    text: String?,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: () -> Unit = {},
) {
    val c = Falcon.colors
    // The caller's modifier comes first, so a test tag such as the one on the gone message lands
    // on the whole column.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            title,
            color = c.textPrimary,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            textAlign = TextAlign.Center,
        )
        // The gone message passes body text; the load-failed message passes null and shows only
        // its title.
        if (text != null) {
            Text(text, color = c.textSecondary, style = FalconType.subheadline, textAlign = TextAlign.Center)
        }
        // Only the load-failed message passes an action, so it alone shows the retry button.
        if (action != null) {
            TextButton(onClick = onAction) {
                Text(
                    action,
                    color = c.accent,
                    style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                )
            }
        }
    }
}

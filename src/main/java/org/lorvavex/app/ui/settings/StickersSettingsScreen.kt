/*
 * Renders the sticker settings screen and keeps its state in step with a StickerStore built from
 * the app container. Two launched effects fill the state: the first shows cached chat settings and
 * packs for the current user and then pulls fresh settings, while the second loads packs and runs
 * again each time packsReload is bumped. Packs are split into active and archived lists by
 * archivedIds. Archiving and setting changes update local state at once, then persist in a
 * coroutine and roll back with a notice if the store reports a failure. Setting showArchive
 * replaces the whole screen with the archive list until its back action clears the flag.
 */
package org.lorvavex.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatsSettingsDTO
import org.lorvavex.app.data.StickerPack
import org.lorvavex.app.data.StickerStore
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.EmojiSheet
import org.lorvavex.app.ui.chat.StickerImage
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.SmallCapsuleButton
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.common.settingsSwitch

/** "Stickers" settings screen. */
@Composable
fun StickersSettingsScreen(
    app: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Keyed on app, so a new container builds a new store while recompositions reuse the same one.
    val store = remember(app) { StickerStore(app.appContext) }

    // Settings and sticker packs are scoped to the signed-in account: shown from the cache
    // first, then refreshed from the server.
    var userId by remember { mutableStateOf("") }
    // Full list of packs for the user, archived ones included; the UI derives its two lists from
    // this plus archivedIds.
    var packs by remember { mutableStateOf<List<StickerPack>>(emptyList()) }
    // Starts true so the spinner shows until either the cache read or the pack load sets it to
    // false, whichever comes first.
    var loading by remember { mutableStateOf(true) }
    var loadFailed by remember { mutableStateOf(false) }
    // Ids of packs the user has archived; it is flipped optimistically by setPackArchived before
    // the server confirms.
    var archivedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Chat-level sticker and emoji settings; null fields are read as defaults by the rows below.
    var chats by remember { mutableStateOf(ChatsSettingsDTO()) }
    var showArchive by remember { mutableStateOf(false) }
    var showEmojiPicker by remember { mutableStateOf(false) }
    var showStore by remember { mutableStateOf(false) }
    // Counter whose only job is to re-key the pack-loading effect; it is 0 on the first run and is
    // incremented by the store sheet.
    var packsReload by remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()

    // Runs once per app: the cached settings and packs are applied first so the screen fills
    // without waiting, then store.pull replaces chats with the server copy.
    LaunchedEffect(app) {
        userId = app.tokens.currentUserId() ?: ""
        chats = store.settings(userId)
        // With no cached packs, loading stays true here and the second effect clears it after its
        // own load.
        store.cachedPacks(userId)?.let { cached ->
            packs = cached.packs
            archivedIds = cached.archived
            loading = false
        }
        chats = store.pull(app.api, userId)
    }
    // Both effects start together on first composition, so this one cannot rely on the first
    // having set userId yet.
    LaunchedEffect(app, packsReload) {
        // Fetches the id only if it is still empty; a missing user leaves it as the empty string.
        if (userId.isEmpty()) userId = app.tokens.currentUserId() ?: ""
        // The third argument is false on the first load and true for every reload triggered after
        // the store sheet has incremented packsReload.
        val result = store.loadPacks(app.api, userId, packsReload > 0)
        // A null result leaves the current packs and archive set untouched, so cached data stays
        // on screen.
        result?.let {
            packs = it.packs
            archivedIds = it.archived
        }
        // Failure is shown only when nothing can be displayed: with 3 cached packs and a null
        // result, loadFailed stays false and the 3 packs remain; with no packs at all it becomes
        // true.
        loadFailed = result == null && packs.isEmpty()
        loading = false
    }

    // Recomputed on every recomposition; an archived id with no matching pack lands in neither
    // list.
    val activePacks = packs.filter { it.id !in archivedIds }
    val archivedPacks = packs.filter { it.id in archivedIds }

    // Archive / unarchive a sticker pack. Optimistic local flip; a failed request restores the
    // flag and shows a notice.
    fun setPackArchived(pack: StickerPack, archived: Boolean) {
        val id = pack.id
        // Set plus and minus make repeated calls idempotent: archiving an id already in the set
        // leaves it unchanged.
        archivedIds = if (archived) archivedIds + id else archivedIds - id
        FalconHaptics.action(haptics)
        // Launched on app.scope rather than the composition-bound scope, so closing this screen
        // does not cancel the request through rememberCoroutineScope.
        app.scope.launch(Dispatchers.Main) {
            val failure = store.setArchived(app.api, userId, pack.id, archived)
            if (failure != null) {
                // The rollback flips only this pack's id against the current set, so changes made
                // to other packs while the request was pending are kept.
                archivedIds = if (archived) archivedIds - pack.id else archivedIds + pack.id
                FalconHaptics.warning(haptics)
                Notices.show(failure.explain(context, R.string.common_failed_check_connection))
            }
        }
    }

    // Applies the new settings immediately; a failed save restores the previous ones and shows a notice.
    fun saveChatsSettings(updated: ChatsSettingsDTO) {
        // Snapshot taken before the optimistic update; on failure the whole snapshot is restored,
        // not just the changed field.
        val previous = chats
        chats = updated
        // Uses the screen's own scope, so a save still pending when the screen leaves composition
        // is cancelled with it.
        scope.launch {
            val failure = store.save(app.api, userId, updated)
            if (failure != null) {
                chats = previous
                FalconHaptics.warning(haptics)
                Notices.show(failure.explain(context, R.string.common_failed_check_connection))
            }
        }
    }

    // Resolved once here and shared by the swipe action of every active pack.
    val archiveAction = stringResource(R.string.stickers_settings_archive_action)

    // The archive list takes over the whole screen; returning early means neither the main list
    // nor the sheets below are composed while it is open.
    if (showArchive) {
        StickerArchiveScreen(
            packs = archivedPacks,
            onRestore = { pack -> setPackArchived(pack, false) },
            onBack = { showArchive = false },
            modifier = modifier,
        )
        return
    }

    Column(modifier.fillMaxSize().background(colors.surface)) {
        // The top bar sits outside the LazyColumn, so it stays fixed while the groups scroll.
        SettingsTopBar(
            title = stringResource(R.string.stickers_settings_title),
            onBack = onBack,
        )
        LazyColumn(
            state = listState,
            contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
        ) {
            // ── packs ──────────────────────────────────────────────────────
            item("packs") {
                // The group shows exactly one of three states: a spinner while loading, an error
                // text when loadFailed, or the active packs.
                SettingsGroup(
                    header = stringResource(R.string.stickers_settings_my_packs),
                    footer = stringResource(R.string.stickers_settings_packs_footer),
                ) {
                    if (loading) {
                        Box(
                            Modifier.fillMaxWidth().padding(vertical = 22.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                Modifier.size(20.dp),
                                color = colors.accent, strokeWidth = 2.dp,
                            )
                        }
                    } else if (loadFailed) {
                        Text(
                            stringResource(R.string.error_load),
                            Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            color = colors.textTertiary, style = FalconType.subheadline,
                        )
                    } else {
                        // Every active row is given last = false so each draws a divider, because
                        // the store row always follows it in the same group.
                        activePacks.forEach { pack ->
                            SwipeRevealRow(
                                actions = listOf(
                                    SwipeAction(
                                        title = archiveAction,
                                        icon = Icons.Outlined.Archive,
                                        color = colors.accent,
                                        onClick = { setPackArchived(pack, true) },
                                    ),
                                ),
                            ) { PackRow(pack, last = false) }
                        }
                    }
                    // Opens the sticker store sheet.
                    SettingsRow(
                        title = stringResource(R.string.stickers_settings_store),
                        icon = Icons.Outlined.ShoppingBag,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("stickers.store"),
                        onClick = { showStore = true },
                        showDivider = archivedPacks.isNotEmpty(),
                    )
                    // The archive entry appears only when at least one pack is archived, which is
                    // why the store row above draws its divider only in that case.
                    if (archivedPacks.isNotEmpty()) {
                        SettingsRow(
                            title = stringResource(R.string.stickers_settings_archive),
                            icon = Icons.Outlined.Archive,
                            tint = SettingsTint.appearance,
                            modifier = Modifier.testTag("stickers.archive"),
                            onClick = { showArchive = true },
                            value = archivedPacks.size.toString(),
                            showDivider = false,
                        )
                    }
                }
            }

            // ── quick reaction ─────────────────────────────────────────────
            item("quickReaction") {
                // Tapping the row opens the emoji picker; the chosen emoji is saved through
                // saveChatsSettings.
                SettingsGroup(footer = stringResource(R.string.stickers_settings_quick_reaction_footer)) {
                    SettingsRow(
                        title = stringResource(R.string.stickers_settings_quick_reaction),
                        icon = Icons.Outlined.TouchApp,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("stickers.quickReaction"),
                        onClick = { showEmojiPicker = true },
                        showDivider = false,
                        trailing = RowTrailing.Custom {
                            // A null or blank stored reaction falls back to the heart emoji, so
                            // the row never shows an empty trailing slot.
                            val emoji = chats.quickReaction?.takeIf { it.isNotBlank() } ?: "❤️"
                            Text(emoji, style = TextStyle(fontSize = 20.sp))
                        },
                    )
                }
            }

            // ── emoji toggles ──────────────────────────────────────────────
            item("emoji") {
                SettingsGroup(
                    header = stringResource(R.string.stickers_settings_emoji),
                    footer = stringResource(R.string.stickers_settings_emoji_footer),
                ) {
                    // Each switch treats a null setting as on, and a toggle saves a copy of the
                    // current chats with just that field changed.
                    SettingsRow(
                        title = stringResource(R.string.stickers_settings_big_emoji),
                        icon = Icons.Outlined.EmojiEmotions,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("stickers.bigEmoji"),
                        trailing = settingsSwitch(chats.bigEmoji ?: true) { v ->
                            saveChatsSettings(chats.copy(bigEmoji = v))
                        },
                    )
                    // Same pattern as the row above: null reads as true and the new value is saved
                    // through saveChatsSettings.
                    SettingsRow(
                        title = stringResource(R.string.stickers_settings_recent_first),
                        icon = Icons.Outlined.History,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("stickers.recentFirst"),
                        trailing = settingsSwitch(chats.recentFirst ?: true) { v ->
                            saveChatsSettings(chats.copy(recentFirst = v))
                        },
                    )
                    // Last row of the group, so it draws no divider.
                    SettingsRow(
                        title = stringResource(R.string.stickers_settings_suggestions),
                        icon = Icons.Outlined.AutoAwesome,
                        tint = SettingsTint.appearance,
                        modifier = Modifier.testTag("stickers.suggestions"),
                        showDivider = false,
                        trailing = settingsSwitch(chats.stickerSuggestions ?: true) { v ->
                            saveChatsSettings(chats.copy(stickerSuggestions = v))
                        },
                    )
                }
            }
        }
    }

    // Store sheet; its first callback reloads the packs.
    if (showStore) {
        // Positional arguments: the first callback bumps packsReload to rerun the pack-loading
        // effect, and the second closes the sheet.
        StickerStoreSheet(
            app,
            { packsReload++ },
            { showStore = false },
        )
    }

    // Emoji picker sheet → quick reaction.
    if (showEmojiPicker) {
        // On pick, the sheet is closed first and then the emoji is saved optimistically, so the
        // row updates even before the server answers.
        EmojiSheet(
            title = stringResource(R.string.stickers_settings_quick_reaction),
            onDismiss = { showEmojiPicker = false },
            onPick = { emoji ->
                showEmojiPicker = false
                saveChatsSettings(chats.copy(quickReaction = emoji))
            },
        )
    }
}

/**
 * Draws one pack row: a cover thumbnail from the pack's first sticker, the title, a sticker count,
 * and an optional divider beneath.
 */
@Composable
private fun PackRow(pack: StickerPack, last: Boolean) {
    val colors = Falcon.colors
    // Null for a pack with no stickers, which leaves the thumbnail as a plain tinted tile.
    val cover = pack.stickers.firstOrNull()
    CapFontScale(1.94f) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.surfaceSecondary)
        ) {
            // mergeDescendants makes accessibility services treat the thumbnail and both texts as
            // one element, and the test tag carries the pack id so each row can be found
            // separately.
            Row(
                Modifier.fillMaxWidth()
                    .semantics(mergeDescendants = true) { }
                    .testTag("stickers.pack.${pack.id}")
                    .defaultMinSize(minHeight = 52.dp)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cover thumbnail: the pack's first sticker.
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.surfaceTertiary),
                    contentAlignment = Alignment.Center,
                ) {
                    // The image fills the 36 dp clipped box, and ContentScale.Fit keeps the whole
                    // sticker visible inside it.
                    if (cover != null) {
                        StickerImage(
                            url = cover.url, contentScale = ContentScale.Fit,
                            shape = null, modifier = Modifier.fillMaxSize(),
                            backgroundColor = colors.surfaceTertiary,
                        )
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        pack.title,
                        color = colors.textPrimary,
                        style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // The size is passed twice: once to choose the plural form and once as the
                    // format argument, so 1 picks the singular text and 5 the plural text showing
                    // 5.
                    Text(
                        pluralStringResource(R.plurals.stickers_count, pack.stickers.size, pack.stickers.size),
                        color = colors.textSecondary, style = FalconType.caption1,
                    )
                }
                // Adds trailing space after the text column, on top of the 12 dp arrangement
                // spacing.
                Spacer(Modifier.width(8.dp))
            }
            // The divider starts at 64 dp, which is the 16 dp row padding plus the 36 dp thumbnail
            // plus the 12 dp spacing, so it lines up under the text.
            if (!last) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 64.dp, end = 16.dp) // leading gutter matches icon + spacing
                        .height(0.5.dp)
                        .background(colors.border),
                )
            }
        }
    }
}

/** Archived sticker packs, each with an unarchive button. */
@Composable
private fun StickerArchiveScreen(
    packs: List<StickerPack>,
    onRestore: (StickerPack) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows the archived packs passed in by the parent, each with an unarchive action.
    val colors = Falcon.colors
    // System back is intercepted here and routed to onBack, which returns to the main sticker
    // screen instead of leaving it.
    BackHandler { onBack() }
    Column(modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(
            title = stringResource(R.string.stickers_settings_archive),
            onBack = onBack,
        )
        // Reachable while the screen is open: restoring the last archived pack empties the list in
        // place, because the parent recomposes with the smaller list.
        if (packs.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.stickers_settings_archive_empty),
                    Modifier.padding(horizontal = 32.dp).testTag("stickers.archive.empty"),
                    color = colors.textTertiary, textAlign = TextAlign.Center, style = FalconType.subheadline,
                )
            }
        } else {
            // Uses the same content padding as the main list, so both screens line up vertically.
            LazyColumn(contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp)) {
                item("archived") {
                    SettingsGroup {
                        // Only the final index gets last = true, so every row except the last
                        // draws a divider below it.
                        packs.forEachIndexed { index, pack ->
                            ArchivedPackRow(pack, last = index == packs.lastIndex, onRestore = { onRestore(pack) })
                        }
                    }
                }
            }
        }
    }
}

// Archived pack row with a small "Unarchive" capsule button.
@Composable
private fun ArchivedPackRow(pack: StickerPack, last: Boolean, onRestore: () -> Unit) {
    // Same layout as PackRow without the sticker count, and with an unarchive button at the
    // trailing edge.
    val colors = Falcon.colors
    CapFontScale(1.94f) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(colors.surfaceSecondary)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 52.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colors.surfaceTertiary),
                    contentAlignment = Alignment.Center,
                ) {
                    // Null for a pack with no stickers; the tile is then left empty.
                    val cover = pack.stickers.firstOrNull()
                    if (cover != null) {
                        StickerImage(
                            url = cover.url, contentScale = ContentScale.Fit,
                            shape = null, modifier = Modifier.fillMaxSize(),
                            backgroundColor = colors.surfaceTertiary,
                        )
                    }
                }
                // The weight lets the title take the space between the thumbnail and the button,
                // truncating to one line with an ellipsis.
                Text(
                    pack.title,
                    Modifier.weight(1f),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Calls setPackArchived with false through the parent, so the row drops out of
                // this list at once and comes back only if the request fails.
                SmallCapsuleButton(
                    text = stringResource(R.string.stickers_settings_unarchive),
                    onClick = onRestore,
                    style = CapsuleStyle.Secondary,
                    modifier = Modifier.testTag("stickers.unarchive.${pack.id}"),
                )
            }
            // Same 64 dp inset as in PackRow (16 padding, 36 thumbnail, 12 spacing), so the
            // divider lines up under the title.
            if (!last) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 64.dp, end = 16.dp) // leading gutter matches icon + spacing
                        .height(0.5.dp)
                        .background(colors.border),
                )
            }
        }
    }
}

package org.lorvavex.app.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PackOwner
import org.lorvavex.app.data.PopularPack
import org.lorvavex.app.data.Sticker
import org.lorvavex.app.data.StorePack
import org.lorvavex.app.data.addStickerPack
import org.lorvavex.app.data.popularStickerPacks
import org.lorvavex.app.data.stickerStore
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.pushCurve
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.ReportSheet
import org.lorvavex.app.ui.chat.StickerImage
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.ErrorBlock
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SheetScaffold
import org.lorvavex.app.ui.common.SmallCapsuleButton
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll
import org.lorvavex.app.ui.common.explain

/** Sticker store: search the sticker-pack catalogue, browse popular packs and add packs. */

/** Debounce between a search keystroke and the catalogue request. */
private const val SEARCH_DELAY_MS = 300L

/** Full-screen sticker-store dialog that slides in from the bottom. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun StickerStoreSheet(
    app: AppContainer,
    onChange: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val visible = remember { MutableTransitionState(false) }
        // The state starts hidden and is flipped after the first composition, so
        // AnimatedVisibility plays the enter animation instead of showing the content already in
        // place.
        LaunchedEffect(Unit) { visible.targetState = true }
        // Test tags are exposed as resource ids inside the dialog window.
        Box(Modifier.fillMaxSize().semantics { testTagsAsResourceId = true }) {
            AnimatedVisibility(
                visibleState = visible,
                enter = slideInVertically(tween(300, easing = pushCurve)) { it } + fadeIn(tween(150)),
            ) {
                StickerStoreContent(app, onChange, onDismiss)
            }
        }
    }
}

/** The store body: debounced search, the "popular" section when idle, and the list of pack rows. [onChange] is
 *  called after a pack has been added. */
@Composable
fun StickerStoreContent(
    app: AppContainer,
    onChange: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val haptics = rememberHaptics()
    var search by remember { mutableStateOf("") }
    var packs by remember { mutableStateOf<List<StorePack>>(emptyList()) }
    var popular by remember { mutableStateOf<List<PopularPack>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Increasing this re-keys the search effect and repeats the request with the same query.
    var retry by remember { mutableIntStateOf(0) }
    // Packs already added this session — flipped optimistically so a run of installs is instant.
    var added by remember { mutableStateOf(emptySet<String>()) }
    // Client-side hides, and the signed-in user's id for the overflow menu (no report on your own pack).
    var hidden by remember { mutableStateOf(HiddenStorePacks.load(context)) }
    var myId by remember { mutableStateOf<String?>(null) }
    // Keyed on app, so the id is read once per container, not on every recomposition.
    LaunchedEffect(app) { myId = app.tokens.currentUserId() }
    // The pack being reported; one shared sheet instance.
    var report by remember { mutableStateOf<PackReport?>(null) }
    // Resolved during composition because hide() runs from a click handler, where stringResource
    // cannot be called.
    val hiddenNotice = stringResource(R.string.store_hidden_notice)
    var notice by remember { mutableStateOf<String?>(null) }

    // Re-runs on every query change (and retry), cancelling the previous run, so only the latest result lands.
    LaunchedEffect(search, retry) {
        val query = search.trim()
        // Only a non-empty query is debounced, so clearing the field brings back the idle screen
        // at once.
        if (query.isNotEmpty()) delay(SEARCH_DELAY_MS)
        loading = true
        try {
            // The catalogue is fetched before the popular list, so if it throws, both lists keep
            // their earlier values and only the error changes.
            packs = app.api.stickerStore(query)
            // Popular packs only show on the idle screen; if they fail to load, the section is just left out.
            popular = if (query.isEmpty()) {
                try {
                    app.api.popularStickerPacks()
                } catch (e: CancellationException) {
                    // Rethrown here too, so a cancelled run is not mistaken for a popular-list
                    // failure and turned into an empty section.
                    throw e
                } catch (e: Throwable) {
                    emptyList()
                }
            } else {
                emptyList()
            }
            error = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a run superseded by a newer keystroke ends quietly
            // and never shows up as an error.
            throw e
        } catch (e: Throwable) {
            error = e.explain(context, R.string.common_failed_check_connection)
        }
        // This is reached only when the run was not cancelled, so a superseded run never clears
        // the loading flag for the run that replaced it.
        loading = false
    }

    // Hides a pack client-side and shows the confirmation notice.
    fun hide(id: String) {
        // The store returns the full updated set, which replaces hidden and drops the pack from
        // both lists on the next composition.
        hidden = HiddenStorePacks.add(context, id)
        notice = hiddenNotice
    }

    // The id goes into added before the request starts, so a second tap, or the same pack tapped
    // in the other section, returns early.
    fun add(id: String, slug: String) {
        if (id in added) return // already adding/added this session — don't double-install
        FalconHaptics.tap(haptics)
        added = added + id // optimistic: flip to "Added" immediately
        // Runs on the main dispatcher because the callbacks write Compose state, play haptics and
        // show a notice.
        app.scope.launch(Dispatchers.Main) {
            runCatching { app.api.addStickerPack(slug) }
                .onSuccess { onChange() } // the row keeps its "Added" state
                .onFailure {
                    // Removing the id turns the button back into "Add" in both sections.
                    added = added - id // roll back so the user can retry
                    FalconHaptics.warning(haptics)
                    Notices.show(it.explain(context, R.string.common_failed_check_connection))
                }
        }
    }

    SheetScaffold(title = stringResource(R.string.stickers_store_title), onDismiss = onDismiss, modifier = modifier) {
        SearchPill(
            value = search,
            onValueChange = { search = it },
            placeholder = stringResource(R.string.stickers_store_search),
            testTag = "store.search",
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, bottom = 4.dp),
            height = 44.dp,
            textStyle = FalconType.body,
        )
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding(),
        ) {
            when {
                // The spinner shows only while nothing is on screen, so during a new search the
                // previous results stay visible until the new ones replace them.
                loading && packs.isEmpty() && popular.isEmpty() -> LoadingCenter()
                // An error takes over only when there is nothing to show; after a failed refresh,
                // the lists from the last successful run stay up.
                error != null && packs.isEmpty() && popular.isEmpty() -> ErrorBlock(
                    error ?: "",
                    onRetry = { retry++ },
                    modifier = Modifier.fillMaxSize(),
                )
                // Reached after loading with nothing to list. A blank search gives the empty-store
                // text, and a non-blank one gives "nothing found".
                withoutHidden(packs, hidden) { it.id }.isEmpty() && withoutHidden(popular, hidden) { it.id }.isEmpty() -> StoreHint(
                    title = stringResource(
                        if (search.isBlank()) R.string.stickers_store_empty else R.string.stickers_nothing_found,
                    ),
                    text = stringResource(
                        if (search.isBlank()) {
                            R.string.stickers_store_empty_body
                        } else {
                            R.string.stickers_store_not_found_body
                        },
                    ),
                )
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().dismissKeyboardOnScroll(),
                        contentPadding = PaddingValues(
                            bottom =
                                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() +
                                    24.dp,
                        ),
                    ) {
                        // On-screen minus client-hidden, so a hide never paints an empty gap.
                        val shownPopular = withoutHidden(popular, hidden) { it.id }
                        // The filtering happens inside the list content, so a hide or a sent
                        // report removes the row without a new request.
                        val shownPacks = withoutHidden(packs, hidden) { it.id }
                        if (shownPopular.isNotEmpty()) {
                            // Each section is a single lazy item with a fixed key, so a section
                            // keeps its identity while its rows change.
                            item(key = "popular") {
                                // A popular pack counts as added when it is installed or was added this session.
                                SettingsGroup(header = stringResource(R.string.stickers_store_popular), footer = stringResource(R.string.stickers_store_popular_footer)) {
                                    // Popular rows count as added when the pack is installed or
                                    // was added this session, and catalogue rows only in the
                                    // second case.
                                    shownPopular.forEachIndexed { index, pop ->
                                        StoreRow(
                                            covers = pop.stickers,
                                            title = pop.title,
                                            subtitle = pluralStringResource(
                                                R.plurals.stickers_store_sends,
                                                pop.sends,
                                                pop.sends,
                                            ),
                                            have = pop.installed || pop.id in added,
                                            onAdd = { add(pop.id, pop.slug) },
                                            last = index == shownPopular.lastIndex,
                                            tag = "store.popular.${pop.id}",
                                            packId = pop.id,
                                            menu = storeMenu(pop.owner, myId),
                                            onHide = { hide(pop.id) },
                                            onReport = { report = packReport(pop.id, pop.title, pop.slug, pop.owner) },
                                        )
                                    }
                                }
                            }
                        }
                        if (shownPacks.isNotEmpty()) {
                            item(key = "all") {
                                // The catalogue section is titled only when the popular section is shown above it.
                                val allTitle =
                                    if (shownPopular.isNotEmpty()) stringResource(R.string.stickers_store_all) else null
                                // With a null title the catalogue group is drawn without a header.
                                SettingsGroup(header = allTitle) {
                                    shownPacks.forEachIndexed { index, pack ->
                                        StoreRow(
                                            covers = pack.stickers,
                                            title = pack.title,
                                            subtitle = storeCaption(pack),
                                            have = pack.id in added,
                                            onAdd = { add(pack.id, pack.slug) },
                                            last = index == shownPacks.lastIndex,
                                            tag = "store.add.${pack.id}",
                                            packId = pack.id,
                                            menu = storeMenu(pack.owner, myId),
                                            onHide = { hide(pack.id) },
                                            onReport = { report = packReport(pack.id, pack.title, pack.slug, pack.owner) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Confirmation after a hide, pinned to the sheet's bottom above the navigation-bar inset.
            notice?.let { text ->
                LaunchedEffect(text) {
                    // The notice clears itself after 2.5 seconds, and a different text restarts
                    // the timer.
                    delay(2500)
                    notice = null
                }
                Text(
                    text = text,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 16.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Falcon.colors.surfaceTertiary)
                        .padding(horizontal = 18.dp, vertical = 10.dp)
                        .testTag("store.notice"),
                    color = Falcon.colors.textPrimary,
                    style = FalconType.subheadline,
                )
            }
        }
    }

    // The one shared report sheet (id-based — there's no StickerPack object here, only the catalogue id).
    report?.let { pack ->
        ReportSheet(
            app = app,
            userId = pack.ownerId.orEmpty(),
            name = pack.ownerName,
            subject = pack.subject,
            stickerSetId = pack.id,
            onDismiss = { report = null },
            // A sent report also hides the pack.
            onSent = { hidden = HiddenStorePacks.add(context, pack.id) },
        )
    }
}

/** Items the row overflow menu can offer. */
internal enum class StoreMenuAction { Hide, Report }

/** Which overflow items a row offers: hide always; report only for packs owned by *other* users. */
internal fun storeMenu(owner: PackOwner?, myId: String?): List<StoreMenuAction> =
    buildList {
        add(StoreMenuAction.Hide)
        // Report needs a known owner other than the current user; while myId is still null, every
        // pack with an owner offers Report.
        if (owner != null && owner.id != myId) add(StoreMenuAction.Report)
    }

/** Client-side hides: drop the hidden ids from what gets shown. Generic so the popular (PopularPack) and
 *  catalogue (StorePack) lists share the filter. */
internal fun <T> withoutHidden(packs: List<T>, hidden: Set<String>, id: (T) -> String): List<T> =
    if (hidden.isEmpty()) packs else packs.filterNot { id(it) in hidden }

/** The pack being reported and what the shared [ReportSheet] needs for it. */
private data class PackReport(
    val id: String,
    val ownerId: String?,
    val ownerName: String,
    val subject: String,
)

/** Builds the report for a pack; null when the pack has no owner. The owner's name falls back to the username,
 *  then to the pack title. */
private fun packReport(id: String, title: String, slug: String, owner: PackOwner?): PackReport? {
    /**
     * A pack without an owner cannot be reported, so report stays null and no sheet opens.
     */
    if (owner == null) return null
    /**
     * A blank display name is skipped, but the username is used as it is, and the title is used
     * only when the username is null.
     */
    val ownerName = owner.displayName?.takeIf { it.isNotBlank() } ?: owner.username ?: title
    return PackReport(
        id = id,
        ownerId = owner.id,
        ownerName = ownerName,
        subject = "Набор стикеров «$title» ($slug)",
    )
}

/** The subtitle line a store row shows: sticker count, the author when there is one, and the install count
 *  when it is positive. */
@Composable
private fun storeCaption(pack: StorePack): String {
    val parts = buildList {
        add(pluralStringResource(R.plurals.stickers_count, pack.count, pack.count))
        // The author is included only when authorName is non-null. Example parts: a sticker count,
        // then an author, then an install count, joined with " · ".
        pack.authorName?.let { add(it) }
        // A count of zero or less is left out, so new packs show no install count.
        if (pack.installs > 0) add(stringResource(R.string.stickers_store_installs, pack.installs))
    }
    return parts.joinToString(" · ")
}

/** Width of the cover strip with three previews. */
private val COVER_WIDTH = 112.dp

/** Width of the cover strip with two previews. */
private val NARROW_COVER_WIDTH = 71.dp // 2 × 34dp previews + 3dp gap

/** How a store row lays itself out for the given font scale and screen width. */
internal data class StoreRowLayout(
    val stacked: Boolean,
    val covers: Int,
    val titleLines: Int,
    val menuWidthDp: Int,
    val menuHeightDp: Int,
)

/** Rows stack (title and menu on top, covers and action below) at a font scale of 1.5 or more, or below 300dp
 *  of width. Two covers are shown below 400dp in the single-line row and below 300dp in the stacked one. */
internal fun storeRowLayout(fontScale: Float, widthDp: Int): StoreRowLayout {
    /**
     * A font scale of 1.0 at 360dp gives one line with 2 covers, 1.0 at 420dp gives one line with
     * 3, 1.5 at 420dp stacks with 3, and any scale at 290dp stacks with 2.
     */
    val stacked = fontScale >= 1.5f || widthDp < 300
    return StoreRowLayout(
        stacked = stacked,
        covers = when {
            stacked -> if (widthDp < 300) 2 else 3
            widthDp < 400 -> 2
            else -> 3
        },
        titleLines = if (stacked) 2 else 1,
        menuWidthDp = if (stacked) 48 else 28,
        menuHeightDp = if (stacked) 48 else 40,
    )
}

/** One pack in the store: a strip of sticker previews, title + caption, an add action and an overflow menu.
 *  The texts are one merged semantics node so TalkBack reads them together. [packId] drives the per-row test
 *  tags. */
@Composable
private fun StoreRow(
    covers: List<Sticker>,
    title: String,
    subtitle: String,
    have: Boolean,
    onAdd: () -> Unit,
    last: Boolean,
    tag: String,
    packId: String,
    menu: List<StoreMenuAction>,
    onHide: () -> Unit,
    onReport: () -> Unit,
) {
    val c = Falcon.colors
    var menuOpen by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    val layout = storeRowLayout(density.fontScale, LocalConfiguration.current.screenWidthDp)
    // The strip keeps a fixed width even when a pack has fewer stickers than covers, so the texts
    // line up from row to row.
    val coverWidth = if (layout.covers == 2) NARROW_COVER_WIDTH else COVER_WIDTH
    val coverStrip: @Composable () -> Unit = {
        Row(Modifier.width(coverWidth), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // A pack with fewer stickers than layout.covers shows only the previews it has.
            covers.take(layout.covers).forEach { cover ->
                StickerImage(
                    url = cover.url,
                    animated = false,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(34.dp),
                    placeholderColor = c.surfaceTertiary,
                )
            }
        }
    }
    val texts: @Composable (Modifier) -> Unit = { textModifier ->
        Column(textModifier.semantics(mergeDescendants = true) {}, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = title,
                color = c.textPrimary,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                maxLines = layout.titleLines,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = subtitle,
                color = c.textSecondary,
                style = FalconType.caption1,
                maxLines = layout.titleLines,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    val addButton: @Composable () -> Unit = {
        SmallCapsuleButton(
            stringResource(if (have) R.string.stickers_store_added else R.string.stickers_store_add),
            onAdd,
            if (have) CapsuleStyle.Secondary else CapsuleStyle.Primary,
            Modifier.testTag(tag),
            enabled = !have,
        )
    }
    val menuButton: @Composable () -> Unit = {
        Box {
            Box(
                Modifier
                    .size(layout.menuWidthDp.dp, layout.menuHeightDp.dp)
                    .clip(CircleShape)
                    .clickable(onClick = { menuOpen = true })
                    .testTag("store.menu.$packId"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.MoreHoriz, stringResource(R.string.a11y_more), Modifier.size(20.dp), c.textSecondary)
            }
            FalconMenu(expanded = menuOpen, onDismiss = { menuOpen = false }) {
                // Items appear in the order storeMenu builds them, so Hide always comes before
                // Report.
                for (action in menu) when (action) {
                    StoreMenuAction.Hide -> FalconMenuItem(
                        title = stringResource(R.string.store_hide),
                        icon = Icons.Outlined.VisibilityOff,
                        onClick = { menuOpen = false; onHide() },
                        modifier = Modifier.testTag("store.hide.$packId"),
                    )
                    StoreMenuAction.Report -> FalconMenuItem(
                        title = stringResource(R.string.stickerset_report),
                        icon = Icons.Outlined.Report,
                        onClick = { menuOpen = false; onReport() },
                        modifier = Modifier.testTag("store.report.$packId"),
                        destructive = true,
                    )
                }
            }
        }
    }
    CapFontScale(1.94f) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(c.surfaceSecondary),
    ) {
        if (layout.stacked) {
            // Title and menu across the row, then the covers on the left with the add action at the right.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    texts(Modifier.weight(1f))
                    menuButton()
                }
                Row(
                    Modifier.fillMaxWidth().padding(end = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    coverStrip()
                    // This weighted spacer pushes the add button to the row's end, whatever the
                    // strip width.
                    Box(Modifier.weight(1f))
                    addButton()
                }
            }
        } else {
            // Single line: covers, texts, add action and menu, at least 56dp tall.
            Row(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 56.dp)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                coverStrip()
                texts(Modifier.weight(1f))
                addButton()
                menuButton()
            }
        }
        if (!last) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = (if (layout.stacked) 16.dp else 16.dp + coverWidth + 12.dp),
                        end = 16.dp,
                    )
                    .height(0.5.dp)
                    .background(c.border),
            )
        }
    }
    }
}

/** Centred empty / "nothing found" message, rendered in place of the list when it has no packs. */
@Composable
private fun StoreHint(title: String, text: String) {
    val c = Falcon.colors
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = c.textPrimary, style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold), textAlign = TextAlign.Center)
        Text(text, modifier = Modifier.padding(top = 10.dp), color = c.textSecondary, style = FalconType.subheadline, textAlign = TextAlign.Center)
    }
}

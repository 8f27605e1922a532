/*
 * Builds the composer panel from a StickerStore shelf: the cached shelf for the current user shows
 * at once, then a server load replaces it. Recents, favourites and saved GIFs live in MutableState
 * holders that the top-level helpers below write back into. Pack stickers and trending GIFs are
 * set only by the load. Favourite changes, tags and removals are applied locally first and then
 * pushed in app.scope. When a push returns a failure, the local list is restored or reloaded.
 * Cells get only per-item callbacks, and the tab and GIF source choose what the grid shows.
 */
package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.SavedGif
import org.lorvavex.app.data.Sticker
import org.lorvavex.app.data.StickerStore
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * The composer's sticker, GIF and emoji panel. Picking a sticker or GIF hands its address on and
 * closes the panel; an emoji goes to [onEmoji] and the panel stays. Long-pressing a sticker stars
 * it; a GIF's menu saves, removes or tags it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StickerSheet(
    app: AppContainer,
    onPickSticker: (String) -> Unit,
    onPickGif: (String) -> Unit,
    onEmoji: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val colors = Falcon.colors
    // One store per AppContainer, kept across recompositions.
    val store = remember(app) { StickerStore(app.appContext) }
    // Empty until the effect reads the user id, and stays empty when there is none. Every store
    // call is keyed by it.
    val owner = remember { mutableStateOf("") }
    val recent = remember { mutableStateOf(emptyList<Sticker>()) }
    val favorites = remember { mutableStateOf(emptyList<Sticker>()) }
    val gifs = remember { mutableStateOf(emptyList<SavedGif>()) }
    // Plain delegated vars, because only the load writes them. The lists that the helpers change
    // stay as MutableState so they can be passed along.
    var packStickers by remember { mutableStateOf(emptyList<Sticker>()) }
    var trending by remember { mutableStateOf(emptyList<SavedGif>()) }
    var tab by remember { mutableStateOf(PanelTab.Stickers) }
    var source by remember { mutableStateOf(GifSource.Mine) }
    val gifSaved = stringResource(R.string.stickers_gif_saved)
    // Runs once for the sheet's lifetime. The cached shelf is shown before the network load, so
    // the panel has content while the load runs.
    LaunchedEffect(Unit) {
        owner.value = app.tokens.currentUserId().orEmpty()
        fun show(shelf: StickerStore.Shelf) {
            recent.value = shelf.recent
            favorites.value = shelf.favorites
            gifs.value = shelf.gifs
            trending = shelf.trending
            // A null pack list gives no pack stickers. Otherwise the stickers of every active pack
            // are joined in pack order.
            packStickers = shelf.packs?.active.orEmpty().flatMap { it.stickers }
        }
        show(store.shelfAtHand(owner.value))
        // A failed load leaves the cached shelf on screen and shows no notice.
        runCatching { store.load(app.api, owner.value) }.onSuccess(::show)
    }
    // Remembered without keys, so these keep the callbacks and values from the first composition
    // even if the parameters change later.
    val pickSticker = remember { StickerSheetPickSticker(haptics, store, app, { s: Sticker -> onPickSticker(s.url) }, onDismiss, owner, recent) }
    val toggleFavorite = remember { StickerSheetToggleFavorite(store, haptics, app, favorites, owner, context) }
    val pickGif = remember { StickerSheetPickGif(onPickGif, haptics, store, app, onDismiss, owner, gifs) }
    val tagGif = remember { StickerSheetTagGif(store, haptics, app, gifs, owner, context) }
    // Bound to the values captured here; only the GIF comes from the cell.
    val saveGifRef: (SavedGif) -> Unit = remember { { gif -> saveGif(haptics, app, store, gifSaved, owner, gifs, context, gif) } }
    // Removal is applied locally before the push. The snapshot taken first is what a failed push
    // puts back.
    val removeGif: (SavedGif) -> Unit = remember {
        { gif ->
            val before = gifs.value
            gifs.value = store.dropGif(owner.value, gif)
            // Pushed in app.scope, not in a scope of this sheet. A non-null answer from
            // sendGifRemoval restores the snapshot and explains the failure.
            app.scope.launch {
                store.sendGifRemoval(app.api, owner.value, gif, before)?.let {
                    gifs.value = before
                    Notices.show(it.explain(context, R.string.common_failed_check_connection))
                }
            }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surface) {
        // Tab chips in enum order. Choosing one only changes which branch below composes.
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PanelTab.entries.forEach { t ->
                PanelChip(stringResource(t.title), null, tab == t, { tab = t }, Modifier.testTag("stickers.tab.${t.name}"))
            }
        }
        // Shared by all three grids: full width and never taller than 420 dp.
        val grid = Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(8.dp)
        when (tab) {
            PanelTab.Stickers -> {
                // Favourites come first, then recents, then pack stickers. distinctBy keeps the
                // first copy, so favorites [a], recent [b, a] and packs [c, b] give [a, b, c].
                // Each id then appears once, which the grid keys require.
                val stickers = remember(recent.value, favorites.value, packStickers) {
                    (favorites.value + recent.value + packStickers).distinctBy { it.id }
                }
                // The notice is drawn above a grid that then has no items.
                if (stickers.isEmpty()) {
                    Text(stringResource(R.string.stickers_empty), Modifier.padding(24.dp), color = colors.textSecondary)
                }
                val cell = StickerGridItem(stickers, favorites.value, true, pickSticker, toggleFavorite)
                LazyVerticalGrid(GridCells.Adaptive(72.dp), grid.testTag("stickers.grid")) {
                    items(stickers.size, key = { stickers[it].id }) { cell(this, it) }
                }
            }
            PanelTab.Gif -> {
                Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PanelChip(stringResource(R.string.stickers_gif_mine), null, source == GifSource.Mine, { source = GifSource.Mine })
                    PanelChip(stringResource(R.string.stickers_gif_trending), null, source == GifSource.Trending, { source = GifSource.Trending })
                }
                val list = if (source == GifSource.Mine) gifs.value else trending
                // The saved GIF addresses, rebuilt only when the shelf changes. Saved state is
                // matched by url, trending GIFs included.
                val saved = remember(gifs.value) { gifs.value.mapTo(HashSet()) { it.url } }
                val cell = GifItem(list, source, saved, true, pickGif, saveGifRef, removeGif, tagGif)
                LazyVerticalGrid(GridCells.Adaptive(110.dp), grid.testTag("stickers.gifs")) {
                    // Keyed by GIF id. The list is not deduplicated here, so the ids must already
                    // be unique.
                    items(list.size, key = { list[it].id }) { cell(this, it) }
                }
            }
            // The emoji are flattened from the catalog each time the grid content runs, and they
            // have no keys, so their positions are their identity.
            PanelTab.Emoji -> LazyVerticalGrid(GridCells.Adaptive(44.dp), grid) {
                val all = emojiCatalog.flatMap { it.emoji }
                items(all.size) { i ->
                    Box(Modifier.aspectRatio(1f).clickable { onEmoji(all[i]) }, contentAlignment = Alignment.Center) {
                        Text(all[i], style = TextStyle(fontSize = 26.sp))
                    }
                }
            }
        }
    }
}

/** A tab or filter chip of the panel; [isEmoji] draws its text larger. */
@Composable
internal fun PanelChip(
    text: String,
    icon: ImageVector?,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isEmoji: Boolean = false,
) {
    val colors = Falcon.colors
    // Clip comes before background and clickable, so both the tint and the ripple follow the
    // rounded shape. Padding comes after, so the padded area is tappable too.
    Row(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) colors.accent.copy(alpha = 0.18f) else colors.surfaceSecondary)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.size(16.dp), tint = colors.textSecondary)
        // The text colour follows selection the way the background does, and emoji chips use 20 sp
        // instead of 14 sp.
        Text(
            text,
            color = if (selected) colors.accent else colors.textPrimary,
            style = TextStyle(fontSize = if (isEmoji) 20.sp else 14.sp),
        )
    }
}

/** One sticker of the grid: a tap picks it, a long press stars or unstars it. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StickerCell(
    sticker: Sticker,
    favorite: Boolean,
    animate: Boolean,
    onPick: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // The click handling sits before the padding, so the whole square, including its 4 dp margin,
    // responds to a tap or a long press.
    Box(
        Modifier
            .aspectRatio(1f)
            .combinedClickable(onLongClick = onToggleFavorite, onClick = onPick)
            .padding(4.dp)
            .testTag("stickers.sticker.${sticker.id}"),
    ) {
        // A blank emoji gives no content description rather than an empty one.
        StickerImage(sticker.url, Modifier.aspectRatio(1f), animated = animate, contentDescription = sticker.emoji.ifBlank { null })
        // A star in the top-end corner, over the image, marks a starred sticker.
        if (favorite) {
            Icon(Icons.Filled.Star, null, Modifier.size(14.dp).align(Alignment.TopEnd), tint = Falcon.colors.accent)
        }
    }
}

/**
 * One GIF of the grid: a tap picks it; a long press opens its menu (save it, or for one's own
 * remove it or give it an emoji).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GifCell(
    gif: SavedGif,
    canEdit: Boolean,
    isSaved: Boolean,
    animate: Boolean,
    onPick: () -> Unit,
    onSave: () -> Unit,
    onRemove: () -> Unit,
    onTag: (String) -> Unit,
) {
    // The menu and tagging state belong to this cell alone and are lost when the cell leaves
    // composition.
    var menu by remember { mutableStateOf(false) }
    var tagging by remember { mutableStateOf(false) }
    // Clipped before the click handler, so the press ripple keeps the 8 dp rounded corners.
    Box(
        Modifier
            .aspectRatio(1f)
            .padding(2.dp)
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(onLongClick = { menu = true }, onClick = onPick)
            .testTag("stickers.gif.${gif.id}"),
    ) {
        AsyncImage(
            model = rememberMotionModel(MediaAccess.url(gif.url), animate),
            contentDescription = stringResource(R.string.chat_gif),
            modifier = Modifier.aspectRatio(1f),
        )
        // Placed inside the cell's Box, so the menu anchors to this GIF.
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Save is offered only for GIFs not already on the shelf. Each item closes the menu
            // before it acts.
            if (!isSaved) DropdownMenuItem({ Text(stringResource(R.string.stickers_gif_save)) }, { menu = false; onSave() })
            // Tagging and removal are offered only when canEdit is true.
            if (canEdit) {
                DropdownMenuItem({ Text(stringResource(R.string.stickers_gif_badge)) }, { menu = false; tagging = true })
                DropdownMenuItem({ Text(stringResource(R.string.stickers_gif_remove)) }, { menu = false; onRemove() })
            }
        }
    }
    // The emoji sheet sits outside the Box. Closing it or picking an emoji ends tagging, and only
    // a pick reaches onTag.
    if (tagging) {
        EmojiSheet(stringResource(R.string.stickers_gif_badge), { tagging = false }) { emoji ->
            tagging = false
            onTag(emoji)
        }
    }
}

/** Sends [sticker] through [onPick], puts it first among the recents, and closes the panel. */
internal fun pickSticker(
    haptics: HapticFeedback,
    store: StickerStore,
    app: AppContainer,
    onPick: (Sticker) -> Unit,
    onDismiss: () -> Unit,
    owner: MutableState<String>,
    recent: MutableState<List<Sticker>>,
    sticker: Sticker,
) {
    // A haptic comes first. The recents state is then replaced by the list that store.remember
    // returns, the sticker goes out, and the panel closes.
    FalconHaptics.tap(haptics)
    recent.value = store.remember(app.api, app.scope, owner.value, sticker)
    onPick(sticker)
    onDismiss()
}

/** Sends [gif] through [onPickGif], counts its use, and closes the panel. */
internal fun pickGif(
    onPickGif: (String) -> Unit,
    haptics: HapticFeedback,
    store: StickerStore,
    app: AppContainer,
    onDismiss: () -> Unit,
    owner: MutableState<String>,
    gifs: MutableState<List<SavedGif>>,
    gif: SavedGif,
) {
    FalconHaptics.tap(haptics)
    // The shelf returned by rememberGif replaces the GIF list before the address goes out.
    gifs.value = store.rememberGif(app.api, app.scope, owner.value, gif.url)
    onPickGif(gif.url)
    onDismiss()
}

/** Stars or unstars [sticker]; a failed push puts the star back and says why. */
internal fun toggleFavorite(
    store: StickerStore,
    haptics: HapticFeedback,
    app: AppContainer,
    favorites: MutableState<List<Sticker>>,
    owner: MutableState<String>,
    context: Context,
    sticker: Sticker,
) {
    FalconHaptics.tap(haptics)
    // The direction comes from the current state: true when the sticker is not yet starred. A
    // press on an unstarred sticker stars it, and one on a starred sticker unstars it.
    val favorite = favorites.value.none { it.id == sticker.id }
    // Shown at once, before the server hears of the change.
    favorites.value = store.setFavorite(owner.value, sticker, favorite)
    app.scope.launch {
        // On a non-null answer, the favourites are reloaded from the store rather than from a
        // snapshot, and the reason is shown.
        store.sendFavorite(app.api, owner.value, sticker, favorite)?.let {
            favorites.value = store.favorites(owner.value)
            Notices.show(it.explain(context, R.string.common_failed_check_connection))
        }
    }
}

/** Gives [gif] the emoji [keywords]; a failed push restores the shelf and says why. */
internal fun tagGif(
    store: StickerStore,
    haptics: HapticFeedback,
    app: AppContainer,
    gifs: MutableState<List<SavedGif>>,
    owner: MutableState<String>,
    context: Context,
    gif: SavedGif,
    keywords: String,
) {
    FalconHaptics.tap(haptics)
    // The snapshot is taken before the local change, so a failed push can restore it exactly.
    val before = gifs.value
    gifs.value = store.setGifEmoji(owner.value, gif, keywords)
    app.scope.launch {
        // before also goes to sendGifTag. A non-null answer puts the snapshot back and explains
        // the failure.
        store.sendGifTag(app.api, owner.value, gif, keywords, before)?.let {
            gifs.value = before
            Notices.show(it.explain(context, R.string.common_failed_check_connection))
        }
    }
}

/** Saves [gif] to the user's shelf and says [gifSaved], or why it failed. */
internal fun saveGif(
    haptics: HapticFeedback,
    app: AppContainer,
    store: StickerStore,
    gifSaved: String,
    owner: MutableState<String>,
    gifs: MutableState<List<SavedGif>>,
    context: Context,
    gif: SavedGif,
) {
    FalconHaptics.tap(haptics)
    // Unlike the other helpers, this one changes nothing on screen until the push finishes.
    app.scope.launch {
        val failure = store.saveGif(app.api, owner.value, gif.url)
        // The shelf is reloaded from the store whether or not the save failed.
        gifs.value = store.gifs(owner.value)
        // A failure shows its own explanation; otherwise the saved text resolved during
        // composition shows.
        Notices.show(failure?.explain(context, R.string.common_failed_check_connection) ?: gifSaved)
    }
}

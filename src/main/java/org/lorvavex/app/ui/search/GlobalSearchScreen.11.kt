package org.lorvavex.app.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.SearchMediaCell
import org.lorvavex.app.data.SearchScopes
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.pressAlpha

private fun setMenuOpen(state: MutableState<Boolean>, open: Boolean) {
        state.value = open
    }

@Composable
private fun ColumnScope.appRowMenu(
    onProfile: (MiniAppCard) -> Unit,
    card: MiniAppCard,
    onShare: (MiniAppCard) -> Unit,
    onReport: (MiniAppCard) -> Unit,
    canRemove: Boolean,
    onRemove: (MiniAppCard) -> Unit,
    state: MutableState<Boolean>,
) {
    // Each item closes the menu before invoking its callback, so the menu is already dismissed
    // when the action runs.
    FalconMenuItem(
        stringResource(R.string.gsearch_menu_bot_profile),
        Icons.Outlined.PersonOutline,
        { setMenuOpen(state, false); onProfile(card) },
        Modifier.testTag("gsearch.app.menu.profile"),
    )
    FalconMenuItem(
        stringResource(R.string.gsearch_menu_share),
        Icons.Outlined.Share,
        { setMenuOpen(state, false); onShare(card) },
        Modifier.testTag("gsearch.app.menu.share"),
    )
    // Report is always offered.
    FalconMenuItem(
        stringResource(R.string.gsearch_menu_report),
        Icons.Outlined.Flag,
        { setMenuOpen(state, false); onReport(card) },
        Modifier.testTag("gsearch.app.menu.report"),
        destructive = true,
    )
    if (canRemove) {
        FalconMenuItem(
            stringResource(R.string.gsearch_menu_remove),
            Icons.Outlined.RemoveCircleOutline,
            { setMenuOpen(state, false); onRemove(card) },
            Modifier.testTag("gsearch.app.menu.remove"),
            destructive = true,
        )
    }
}

/**
 * The gradient "Open" capsule. It has no fixed width, so the label can't clip
 * at large fonts. [a11y] is an optional accessible label; [tag] is the test tag.
 */
@Composable
private fun OpenCapsule(onClick: () -> Unit, tag: String, a11y: String? = null) {
    val c = Falcon.colors
    // Remembered so the same source survives recomposition; clickable and pressAlpha must watch
    // one instance for press state to reach the alpha.
    val interaction = remember { MutableInteractionSource() }
    val label = stringResource(R.string.gsearch_app_open)
    CapFontScale(1.24f) {
    // The description is set only when one is given; otherwise semantics come from the Text label
    // alone.
    val semanticsModifier = if (a11y != null)
        Modifier.semantics { contentDescription = a11y }
        else Modifier
    Box(
        Modifier
            .defaultMinSize(minWidth = 72.dp, minHeight = 28.dp)
            .clip(CircleShape)
            .background(c.accentGradient)
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .then(semanticsModifier)
            .pressAlpha(interaction)
            .padding(horizontal = 14.dp, vertical = 5.dp)
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = TextStyle(
                fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp,
            ),
            color = Color.Black,
            maxLines = 1,
        )
    }
    }
}
private fun LazyListScope.mediaScope(
    state: GlobalSearchState,
    chats: List<Chat>,
    myId: String,
    onOpen: (SearchMediaCell) -> Unit,
    onRetry: () -> Unit,
    onMore: () -> Unit,
) {
    // When two chats share an id, associateBy keeps the last one; a media id with no chat resolves
    // to null.
    val byId = chats.associateBy { it.id }
    // A null media list counts as empty here, so a search that hasn't returned yet also lands in
    // the empty branch.
    val cells = SearchScopes.mediaCells(state.media.orEmpty(), { byId[it] }, myId)
    if (cells.isEmpty()) {
        // A finished, successful search without media is a true empty;
        // everything else goes through the shared empty/failed handling.
        if (state.media != null && !state.loading && !state.failed) {
            item(key = "media-empty") { EmptySection(R.string.gsearch_media_empty) }
        } else emptyOrFailed(state, R.string.gsearch_media_empty, onRetry)
        // Returning here means the section header and grid never appear without cells.
        return
    }
    section("media", R.string.gsearch_section_media)
    item(key = "media-grid") { MediaGrid(cells, onOpen) }
    // The footer needs both paging and a next cursor; either one missing ends the list at the
    // grid.
    if (state.mediaPaged && state.mediaNext != null) item(key = "media-more") {
        PaginationFooter(state.mediaLoading, state.failed, onMore)
    }
}

/*
 * Renders the chat archive: ArchiveRow is a compact entry card showing how many chats are archived
 * and an unread badge, and ArchiveScreen is the full list. ArchiveScreen collects
 * ChatListViewModel state, drops duplicate archived chats by id, and shows either an empty state
 * or a lazy list of ArchivedRow items. Each row can be unarchived by a swipe action or by a
 * long-press menu, and both call vm.toggleArchive with the chat id. Once loading has finished and
 * the archive is empty, the screen calls onBack itself. The back gesture first closes any open
 * swipe row. isShortWindow switches rows to tighter padding and smaller avatars on windows under
 * 820 dp tall.
 */
package org.lorvavex.app.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.CountBadge
import org.lorvavex.app.ui.common.CountBadgeStyle
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.ListCard
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow
import org.lorvavex.app.ui.common.closeOpenSwipeRow
import org.lorvavex.app.ui.common.dismissSwipeRowsOnScroll
import org.lorvavex.app.ui.common.tabContentPadding

/**
 * Screen height threshold in dp. Windows shorter than this get the compact layout; for example, a
 * 780 dp tall window counts as short.
 */
const val SHORT_WINDOW_DP = 820

/**
 * Compares the configuration's screenHeightDp strictly against SHORT_WINDOW_DP, so a height of
 * exactly 820 counts as tall.
 */
@Composable
fun isShortWindow(): Boolean =
    LocalConfiguration.current.screenHeightDp < SHORT_WINDOW_DP

/**
 * count feeds the plural subtitle and unread feeds the badge. On a short window the vertical inner
 * padding drops from 12 to 6 dp and the avatar circle from 58 to 44 dp.
 */
@Composable
fun ArchiveRow(count: Int, unread: Int, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    val isShort = isShortWindow()
    ListCard(
        onClick = onClick,
        outerPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
        innerPadding = PaddingValues(horizontal = 14.dp, vertical = if (isShort) 6.dp else 12.dp),
        modifier = modifier.testTag("chats.archive"),
    ) {
        CapFontScale(1.94f) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(if (isShort) 44.dp else 58.dp)
                    .clip(CircleShape)
                    .background(colors.chatsElevated),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so it has a null content description; the title text
                // next to it names the row.
                Icon(
                    Icons.Filled.Archive,
                    contentDescription = null,
                    tint = colors.chatsTextSecondary,
                    modifier = Modifier.size(20.dp),
                )
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.archive_title),
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.chatsText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // count is passed twice: first to pick the plural form, then as the format
                // argument that is printed.
                Text(
                    pluralStringResource(R.plurals.chats_count, count, count),
                    style = FalconType.subheadline,
                    color = colors.chatsTextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            CountBadge(count = unread, style = CountBadgeStyle.Archive)
        }
        }
    }
}

@Composable
fun ArchiveScreen(
    vm: ChatListViewModel,
    onOpenChat: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by vm.state.collectAsState()
    val colors = Falcon.colors
    val resources = LocalContext.current.resources

    // distinctBy keeps the first chat for each id. The LazyColumn below uses id as the item key,
    // and Compose rejects duplicate keys in one list.
    val chats = state.archivedChats.distinctBy { it.id }
    val empty = chats.isEmpty()
    // Leave the screen once the archive has been emptied.
    LaunchedEffect(empty, state.loading) {
        // The effect runs on first composition and again when emptiness or loading flips. The loading
        // check keeps a list that has not loaded yet from closing the screen.
        if (empty && !state.loading) onBack()
    }
    // Back first closes an open swipe row.
    BackHandler { if (!closeOpenSwipeRow()) onBack() }

    // The title bar stays in place in both branches; only the area beneath it switches between the
    // empty state and the list.
    Column(modifier.fillMaxSize().background(colors.surface)) {
        CenteredTitleBar(
            title = stringResource(R.string.archive_title),
            leading = {
                GoldCircleButton(
                    icon = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                    contentDescription = stringResource(R.string.a11y_back),
                    onClick = onBack,
                    size = 38.dp,
                    iconSize = 16.dp,
                    style = GoldButtonStyle.Chrome,
                )
            },
        )
        // The empty state also shows while the state is still loading with no chats, because the
        // effect above does not navigate until loading is false.
        if (empty) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                EmptyState(
                    icon = Icons.Outlined.Archive,
                    title = stringResource(R.string.archive_empty),
                    preset = EmptyPreset.Plain,
                )
            }
        } else {
            // Padding comes from tabContentPadding with an extra 8 dp at the bottom, so the last
            // row is not flush with the edge.
            val tabPadding = tabContentPadding(bottom = 8.dp)
            LazyColumn(
                modifier = Modifier.fillMaxSize().dismissSwipeRowsOnScroll(),
                contentPadding = tabPadding,
            ) {
                // Keying by chat id lets each row's remembered state, such as its menu flag, stay
                // with the same chat when the list reorders or shrinks.
                items(chats, key = { it.id }) { chat ->
                    val myId = state.myId ?: ""
                    // A null myId becomes an empty string for both the row and rowTitle. If
                    // unarchiving removes the last chat, the effect above calls onBack.
                    ArchivedRow(
                        chat = chat,
                        myId = myId,
                        title = rowTitle(chat, state.myId ?: "", resources),
                        onOpen = { onOpenChat(chat.id) },
                        onUnarchive = { vm.toggleArchive(chat.id) },
                    )
                }
            }
        }
    }
}

/**
 * Offers two routes to the same onUnarchive callback: the swipe-revealed action and a long-press
 * menu. A tap opens the chat instead.
 */
@Composable
private fun ArchivedRow(
    chat: Chat,
    myId: String,
    title: String,
    onOpen: () -> Unit,
    onUnarchive: () -> Unit,
) {
    val colors = Falcon.colors
    val haptics = rememberHaptics()
    // The interaction source is remembered per row. Because indication is null, presses show no
    // ripple.
    val interaction = remember { MutableInteractionSource() }
    // Per-row menu flag. It is set on long press and cleared by dismissing the menu or choosing
    // its item.
    var menu by remember { mutableStateOf(false) }

    SwipeRevealRow(
        actions = listOf(
            SwipeAction(
                stringResource(R.string.chat_swipe_unarchive),
                Icons.Outlined.Unarchive,
                colors.accent,
                onUnarchive,
            ),
        ),
    ) {
        // TopStart alignment anchors the dropdown menu at the row's top-left corner rather than
        // centring it.
        Box(contentAlignment = Alignment.TopStart) {
            Column(Modifier.background(colors.surface)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            interactionSource = interaction,
                            indication = null,
                            role = Role.Button,
                            onLongClick = {
                                FalconHaptics.longPress(haptics)
                                menu = true
                            },
                            onClick = onOpen,
                        )
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ArchivedRowBody(chat, myId, title)
                }
                // A 0.5 dp divider in the border colour is drawn under every row, including the
                // last.
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(colors.border))
            }
            FalconMenu(expanded = menu, onDismiss = { menu = false }) {
                FalconMenuItem(
                    stringResource(R.string.chat_menu_unarchive),
                    Icons.Outlined.Unarchive,
                    onClick = { menu = false; onUnarchive() },
                )
            }
        }
    }
}

/**
 * Declared on RowScope so it can sit inside the clickable Row. It delegates to ChatRowContent with
 * fixed null and "" arguments, so archived rows share the regular chat row layout.
 */
@Composable
private fun RowScope.ArchivedRowBody(chat: Chat, myId: String, title: String) {
    ChatRowContent(chat, myId, null, "", title)
}

/*
 * Shows the chat-folder settings: a list of folders from app.folders with swipe-to-delete, an
 * optional reorder mode with up and down buttons, and a create row, plus a full-screen editor for
 * one folder's name, icon and chats. FoldersScreen owns the shared state: the folder being edited,
 * the reorder flag, and the chat list and current user id it loads once. While an edit is open it
 * composes only FolderEditor and returns early. The editor hands the name, icon and ordered chat
 * ids back through onSave, and FoldersScreen launches the save and closes the editor. Deletes and
 * moves raised by FolderListRow are also launched on the screen's coroutine scope, and the
 * remaining composables are small rows, buttons and headers styled from Falcon colors and type.
 */
package org.lorvavex.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChatFolder
import org.lorvavex.app.data.FolderIcons
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.data.peer
import org.lorvavex.app.data.title
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chats.rowAvatarId
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow
import org.lorvavex.app.ui.common.closeOpenSwipeRow
import org.lorvavex.app.ui.common.dismissSwipeRowsOnScroll
import org.lorvavex.app.ui.common.pressAlpha

/**
 * Entry point for the folder settings. onBack runs when the close action is tapped, or when back
 * is pressed while no swipe row is open.
 */
@Composable
fun FoldersScreen(app: AppContainer, onBack: () -> Unit) {
    val c = Falcon.colors
    val scope = rememberCoroutineScope()
    // Both flows start from their defaults until they first emit: an empty list and not pending.
    // Until then the empty-state text is what the list shows.
    val folders by app.folders.folders.collectAsState(emptyList())
    val pending by app.folders.pending.collectAsState(false)

    // Creating is disabled once 30 folders exist.
    val atLimit = folders.size >= 30

    // null shows the list. FolderEdit(null) opens the editor for a new folder, and FolderEdit(f)
    // opens it for an existing folder.
    var edit by remember { mutableStateOf<FolderEdit?>(null) }
    // Reorder mode swaps each row's chevron for move buttons, turns off swipe, and makes row taps
    // do nothing.
    var reorder by remember { mutableStateOf(false) }

    // chats feeds the editor's picker, and myId is used for chat titles and avatars.
    var chats by remember { mutableStateOf<List<Chat>>(emptyList()) }
    var myId by remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once while the screen stays composed. It sits above the early
    // return, so opening or closing the editor does not restart it. The cached list shows first
    // and is replaced only if the network call succeeds; any failure from app.api.chats() is
    // swallowed and the cached list stays.
    LaunchedEffect(Unit) {
        myId = app.tokens.currentUserId().orEmpty()
        chats = app.cache.loadChats()
        runCatching { app.api.chats() }.onSuccess { chats = it }
    }

    // Copying the delegated state into a local val lets it smart-cast. It also makes onSave
    // capture the edit that was open, rather than whatever edit holds later.
    val current = edit
    if (current != null) {
        // The save is launched on the screen scope and edit is cleared straight away, so the
        // editor closes without waiting for saveFolderEdit to finish.
        FolderEditor(
            folder = current.folder,
            chats = chats,
            myId = myId,
            onCancel = { edit = null },
            onSave = { name, icon, ids ->
                scope.launch { saveFolderEdit(current, app, name, icon, ids) }
                edit = null
            },
        )
        // Returning here keeps the list, its BackHandler and its swipe rows out of composition
        // while the editor is up, so only the editor's back handling is active.
        return
    }

    // Back first closes an open swipe row. Only when closeOpenSwipeRow returns false does it leave
    // the screen.
    BackHandler(enabled = true) {
        if (!closeOpenSwipeRow()) onBack()
    }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        CenteredTitleBar(
            title = stringResource(R.string.folders_title),
            leading = { BarAction(stringResource(R.string.action_close), onClick = onBack) },
            trailing = {
                if (folders.size > 1) {
                    // The reorder toggle appears only with two or more folders. Its label flips
                    // between edit and done, and it is bold while reordering.
                    BarAction(
                        title = stringResource(
                            if (reorder) R.string.action_done else R.string.folders_edit
                        ),
                        bold = reorder,
                        onClick = { reorder = !reorder },
                    )
                }
            },
        )
        // This footnote is shown only while app.folders.pending is true.
        if (pending) {
            Text(
                stringResource(R.string.folders_pending),
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                color = c.textSecondary, style = FalconType.footnote,
            )
        }
        // The bottom padding is 24dp plus the navigation-bar inset, so the last row and the limit
        // note can scroll clear of the system bar.
        LazyColumn(
            Modifier.fillMaxSize().dismissSwipeRowsOnScroll(),
            contentPadding = PaddingValues(
                bottom = 24.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            ),
        ) {
            if (folders.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.folders_none),
                        Modifier.padding(horizontal = 22.dp, vertical = 8.dp),
                        color = Falcon.colors.textTertiary, style = FalconType.body,
                    )
                }
            } else {
                // Each row gets its index and the list size so it can enable its own move buttons.
                // onMove passes that index and the target to moveFolder. For example, tapping down
                // on index 1 calls moveFolder(app, 1, 2).
                itemsIndexed(folders) { i, f ->
                    FolderListRow(
                        folder = f,
                        index = i,
                        total = folders.size,
                        reordering = reorder,
                        onOpen = { edit = FolderEdit(f) },
                        onDelete = { scope.launch { removeFolder(app, f) } },
                        onMove = { to -> scope.launch { moveFolder(app, i, to) } },
                    )
                }
            }

            item {
                SettingsGroup(footer = stringResource(R.string.folders_footer)) {
                    // When atLimit is true the create row gets a null onClick, so it stays visible
                    // but has no handler that opens the editor.
                    SettingsRow(
                        title = stringResource(R.string.folders_create),
                        icon = Icons.Outlined.AddCircleOutline,
                        tint = c.accent,
                        onClick = if (atLimit) null else ({ edit = FolderEdit(null) }),
                        trailing = RowTrailing.None,
                    )
                }
            }
            // The limit note passes 30 as its format argument, the same number as the atLimit
            // threshold above.
            if (atLimit) {
                item {
                    Text(
                        stringResource(R.string.folders_limit, 30),
                        Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                        color = c.textTertiary, style = FalconType.footnote,
                    )
                }
            }
        }
    }
}

// MARK: - Create / edit

@Composable
private fun FolderEditor(
    folder: ChatFolder?,
    chats: List<Chat>,
    myId: String,
    onCancel: () -> Unit,
    onSave: (String, String, List<String>) -> Unit,
) {
    val c = Falcon.colors
    val ctx = LocalContext.current
    val haptics = rememberHaptics()
    // These remember blocks have no keys, so they read folder only when the editor enters
    // composition. That happens each time edit goes from null to a FolderEdit, so every opening
    // starts from the stored values.
    var name by remember { mutableStateOf(folder?.name.orEmpty()) }
    // The stored icon, which is null for a new folder, goes through FolderIcons.canonical. The
    // grid's key == icon check then compares against that result.
    var icon by remember { mutableStateOf(FolderIcons.canonical(folder?.icon)) }
    // The selection is a Set, so a chat id stored twice in the folder becomes one entry. It is
    // saved once.
    var selected by remember { mutableStateOf((folder?.chatIds ?: emptyList()).toSet()) }

    // Saving needs a non-blank name and at least one chat.
    val canSave = name.isNotBlank() && selected.isNotEmpty()

    // Back leaves the editor.
    BackHandler(true) { onCancel() }
    Column(Modifier.fillMaxSize().background(c.surface)) {
        // Done sends ids in the order of `chats`, keeping only selected ones. Selected ids missing
        // from the loaded chats follow in their stored order. For example, with chats [a, b, c]
        // and selection {c, x}, it sends [c, x]. The name is trimmed, and `canSave` already rejects a blank name, so
        // the trimmed name is never empty.
        CenteredTitleBar(
            title = stringResource(
                if (folder == null) R.string.folder_editor_new else R.string.folder_editor_edit
            ),
            leading = { BarAction(stringResource(R.string.action_cancel), onClick = onCancel) },
            trailing = {
                BarAction(
                    title = stringResource(R.string.action_done),
                    bold = true,
                    enabled = canSave,
                    onClick = {
                        FalconHaptics.success(haptics)
                        onSave(
                            name.trim(),
                            icon,
                            chats.map { it.id }.filter { it in selected } +
                                selected.filter { id -> chats.none { it.id == id } },
                        )
                    },
                )
            },
        )
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                bottom = 24.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            ),
        ) {
            item {
                SettingsGroup(header = stringResource(R.string.folder_editor_name)) {
                    CapFontScale(1.94f) {
                        // Input longer than 40 characters is cut: a 50-character paste keeps the
                        // first 40. The hint shows only when name is empty, not when it holds only
                        // spaces, though such a name still fails canSave.
                        BasicTextField(
                            value = name,
                            onValueChange = { name = it.take(40) },
                            textStyle = FalconType.body.copy(color = c.textPrimary),
                            singleLine = true,
                            cursorBrush = SolidColor(c.accent),
                            decorationBox = { inner ->
                                if (name.isEmpty()) {
                                    Text(
                                        stringResource(R.string.folder_editor_name_hint),
                                        color = c.textTertiary,
                                        style = FalconType.body,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                }
                                inner()
                            },
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                        )
                    }
                }
            }
            // Icons laid out seven per row.
            item {
                SettingsGroup(
                    header = stringResource(R.string.folder_editor_icon),
                ) {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // chunked(7) splits the icon keys into rows. For example, 16 keys give
                        // rows of 7, 7 and 2, and the short last row keeps the same 12dp spacing.
                        FolderIcons.names.chunked(7).forEach { chunk ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // A tap plays a haptic and makes this key the chosen icon.
                                // Comparing key with icon decides which circle is highlighted.
                                chunk.forEach { key ->
                                    IconChoice(key, key == icon) { FalconHaptics.tap(haptics); icon = key }
                                }
                            }
                        }
                    }
                }
            }
            item {
                SectionHeader(stringResource(R.string.folder_editor_include_for))
            }
            // De-duplicate by id so the item keys stay unique.
            val pickable = chats.distinctBy { it.id }
            // i marks the first and last rows so only those get rounded corners. The last row is
            // found with pickable.size, not chats.size, because duplicates have already been
            // removed.
            itemsIndexed(
                pickable,
                key = { _, chat -> chat.id },
            ) { i, chat ->
                FolderChatRow(
                    chat = chat,
                    myId = myId,
                    title = chat.title(myId, ctx.resources),
                    checked = chat.id in selected,
                    first = i == 0,
                    last = i == pickable.size - 1,
                ) {
                    FalconHaptics.tap(haptics)
                    // Tapping a row toggles its id in or out of the set. Removing the last
                    // selected chat makes canSave false and disables Done.
                    selected = if (chat.id in selected) selected - chat.id else selected + chat.id
                }
            }
        }
    }
}

/**
 * Circular 36dp button used for the reorder arrows. clip comes before clickable, so the press
 * ripple stays inside the circle. A disabled button drops to 30% opacity and ignores taps. The
 * action haptic fires before onClick.
 */
@Composable
private fun MoveButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, role = Role.Button) { FalconHaptics.action(haptics); onClick() }
            .alpha(if (enabled) 1f else 0.3f),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = c.accent)
    }
}

// MARK: - Pieces

@Composable
private fun BarAction(
    title: String,
    modifier: Modifier = Modifier,
    bold: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Falcon.colors
    // Text-only bar button with no ripple: the shared interaction source drives pressAlpha for
    // press feedback, and a disabled action fades to 40%. Padding is applied after clickable, so
    // the 10dp above and below the text is part of the tap area.
    val interaction = remember { MutableInteractionSource() }
    Text(
        title,
        modifier
            .clickable(
                interactionSource = interaction, indication = null,
                enabled = enabled, role = Role.Button, onClick = onClick,
            )
            .pressAlpha(interaction)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(vertical = 10.dp),
        color = c.accent,
        maxLines = 1,
        style = FalconType.body.copy(fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal),
    )
}

@Composable
private fun IconChoice(symbol: String, selected: Boolean, onClick: () -> Unit) {
    val c = Falcon.colors
    // clickable is applied before clip, so the tap area is the whole 34dp square while only the
    // circle is painted. The RadioButton role matches the single icon string the editor holds.
    val interaction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .size(34.dp)
            .clickable(
                interactionSource = interaction, indication = null,
                role = Role.RadioButton, onClick = onClick,
            )
            .pressAlpha(interaction)
            .clip(CircleShape)
            .then(
                if (selected) Modifier.background(c.accentGradient)
                else Modifier.background(c.surfaceTertiary)
            ),
        contentAlignment = Alignment.Center,
    ) {
        // FolderIcons.vector turns the key into the drawn image. A selected icon is tinted
        // onAccent so it shows against the accent gradient.
        Icon(
            FolderIcons.vector(symbol), null, Modifier.size(16.dp),
            tint = if (selected) c.onAccent else c.textSecondary,
        )
    }
}

/** Section header: uppercase footnote label above a group. */
@Composable
internal fun SectionHeader(text: String) {
    // uppercase() without a locale argument is Kotlin's locale-invariant form, so the label does
    // not change with the device language.
    Text(
        text.uppercase(),
        Modifier.padding(start = 32.dp, top = 24.dp, end = 32.dp, bottom = 6.dp),
        color = Falcon.colors.textSecondary,
        style = FalconType.footnote,
    )
}

/** Folder row with swipe-to-delete. While reordering the swipe is disabled and
 *  up/down buttons replace the chevron. */
@Composable
internal fun FolderListRow(
    folder: ChatFolder,
    index: Int,
    total: Int,
    reordering: Boolean,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onMove: (Int) -> Unit,
) {
    // The top padding of 24dp gives each folder its own spaced, rounded group. The row's revealed
    // action is a single delete.
    SwipeRevealRow(
        actions = listOf(
            SwipeAction(
                title = stringResource(R.string.action_delete),
                icon = Icons.Outlined.Delete,
                color = Falcon.colors.danger,
                onClick = onDelete,
            ),
        ),
        enabled = !reordering,
        contentPadding = PaddingValues(start = 16.dp, top = 24.dp, end = 16.dp),
        shape = RoundedCornerShape(18.dp),
    ) {
        SettingsGroup {
            // count is the number of stored ids, including ids not in the loaded chat list. It is
            // hidden while reordering, when the row also gets no onClick.
            val count = folder.chatIds.size
            SettingsRow(
                title = folder.name,
                icon = FolderIcons.vector(folder.icon),
                tint = Falcon.colors.accent,
                value = if (reordering) null
                else pluralStringResource(R.plurals.chats_count, count, count),
                onClick = if (reordering) null else onOpen,
                trailing = if (!reordering) RowTrailing.Chevron else RowTrailing.Custom {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Up targets index - 1 and is enabled only from index 1. Down targets
                        // index + 1 and is enabled only up to total - 2. With total 3: row 0 has
                        // only down active, row 2 only up, and row 1 both.
                        MoveButton(
                            Icons.Outlined.KeyboardArrowUp, enabled = index > 0,
                        ) { onMove(index - 1) }
                        MoveButton(
                            Icons.Outlined.KeyboardArrowDown, enabled = index < total - 1,
                        ) { onMove(index + 1) }
                    }
                },
            )
        }
    }
}

/** Folder-editor chat row: avatar, title and a check-circle toggle. */
@Composable
internal fun FolderChatRow(
    chat: Chat,
    myId: String,
    title: String,
    checked: Boolean,
    first: Boolean,
    last: Boolean,
    onToggle: () -> Unit,
) {
    val c = Falcon.colors
    val interaction = remember { MutableInteractionSource() }
    // Only the first row rounds its top corners and only the last its bottom ones, so consecutive
    // rows look like one card. A list with a single chat gives that row all four corners.
    val shape = RoundedCornerShape(
        topStart = if (first) 16.dp else 0.dp,
        topEnd = if (first) 16.dp else 0.dp,
        bottomStart = if (last) 16.dp else 0.dp,
        bottomEnd = if (last) 16.dp else 0.dp,
    )
    // The modifiers run padding, then clip, background and clickable. The 16dp side inset
    // therefore lies outside both the card and the tap area. The Checkbox role matches the toggle
    // that onToggle performs.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(shape)
            .background(c.surfaceSecondary)
            .clickable(
                interactionSource = interaction, indication = null,
                role = Role.Checkbox, onClick = onToggle,
            )
            .pressAlpha(interaction),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is drawn with the id from rowAvatarId and the chat's avatarUrl. A chat
            // whose type is "favorites" is flagged so Avatar can treat it separately.
            Avatar(
                id = rowAvatarId(chat, myId),
                name = title,
                path = chat.avatarUrl(myId),
                size = 34.dp,
                isFavorites = chat.type == "favorites",
            )
            Spacer(Modifier.width(12.dp))
            CapFontScale(1.94f) {
                // weight(1f) gives the title the remaining width, so the check icon stays at the
                // end and a long title is ellipsized to one line.
                Text(
                    title,
                    Modifier.weight(1f),
                    color = c.textPrimary,
                    style = FalconType.body,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(12.dp))
            Icon(
                if (checked) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                null,
                Modifier.size(22.dp),
                tint = if (checked) c.accent else c.textTertiary,
            )
        }
        // The divider starts at 62dp: 16dp row padding, plus the 34dp avatar, plus the 12dp
        // spacer, which puts it under the title. The last row gets no divider, so none sits above
        // the rounded bottom.
        if (!last) {
            Box(Modifier.padding(start = 62.dp).fillMaxWidth().height(0.5.dp).background(c.border))
        }
    }
}

/** The id the avatar colours come from: the other person in a one-to-one chat, else the chat. */
private fun rowAvatarId(chat: Chat, myId: String): String = chat.peer(myId)?.id ?: chat.id

/** A chat's name as the folder editor lists it. */
internal fun rowTitle(chat: Chat, myId: String, res: android.content.res.Resources): String = chat.title(myId, res)

/*
 * Runs one chat conversation. ChatScreen reads ChatViewModel state, flows from the app container
 * and socket events, then turns the messages into feed rows. It draws a column of top bar, pinned
 * strip, notices, feed, reply or edit context, and one bottom bar chosen by selection, block state
 * and posting rights. Local flags each open one overlay (message layer, dialogs, sheets, viewers);
 * these are drawn after the column in the same Box, so they sit above it. User actions go back to
 * the view model or to app services, with menu choices routed through onItem. Composer keeps its
 * own TextFieldValue in step with the view model's draft.
 */
package org.lorvavex.app.ui.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.platform.LocalHapticFeedback
import org.lorvavex.app.data.Chat
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.ui.settings.ChatThemeTileItem
import org.lorvavex.app.ui.settings.ThemeTarget
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.ContentProtection
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PreparedAttachment
import org.lorvavex.app.data.ServiceMessages
import org.lorvavex.app.data.StickerStore
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.data.peer
import org.lorvavex.app.design.ChatKind
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.ThemeInputs
import org.lorvavex.app.ui.bots.BotInlineButtons
import org.lorvavex.app.ui.bots.BotReplyKeyboard
import org.lorvavex.app.ui.bots.botKeyboardOf
import org.lorvavex.app.ui.bots.BotAlertDialog
import org.lorvavex.app.ui.bots.BotCommandRow
import org.lorvavex.app.ui.bots.BotCommandHints
import org.lorvavex.app.ui.bots.botHeaderStatus
import org.lorvavex.app.ui.bots.rememberBotChat
import org.lorvavex.app.ui.bots.groups.GroupBotsStrip
import org.lorvavex.app.ui.media.FileOpenScreen
import org.lorvavex.app.ui.media.ImageViewer
import org.lorvavex.app.ui.media.VideoPlayerScreen

/**
 * The conversation screen of [chatId]: top bar, message feed, composer, and the sheets, menus and
 * viewers opened from them. [title] and [subtitle] come from the chat list; [canPost] false
 * shows the read-only bar instead of the composer. [initialPostId] jumps to that post once, then
 * [onPostOpened] clears it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreen(
    vm: ChatViewModel,
    app: AppContainer,
    title: String,
    subtitle: String?,
    chatId: String,
    canPost: Boolean,
    onBack: () -> Unit,
    onForward: (Message) -> Unit,
    onSharedMedia: () -> Unit,
    onOpenGroup: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenSearch: () -> Unit,
    initialPostId: String?,
    onPostOpened: () -> Unit,
    onOpenGlobalSearch: () -> Unit,
    onOpenPinned: (() -> Unit)? = null,
) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    val colors = Falcon.colors
    val myId = state.myId
    // A chat refetched after a change (its theme, roles, rules) wins over the opened one; the pins stay live.
    val refetched = remember(chatId) { mutableStateOf<Chat?>(null) }
    // The theme just chosen in the theme sheet, handed to ChatThemeApplier. While it holds a
    // value, its ref takes the place of the theme on my member entry. Both holders are remembered
    // per chatId, so opening another chat starts them empty.
    val pickedTheme = remember(chatId) { mutableStateOf<PickedTheme?>(null) }
    // Collection lasts while chatId stays the same; a new id cancels it and starts a collector for
    // the new chat. ChatChangedCollector is given this coroutine scope and the holder it may fill
    // with a fresher chat.
    LaunchedEffect(chatId) { app.socket.events.collect(ChatChangedCollector(chatId, this, app, refetched)) }
    // Example: the refetched chat has 2 pins and the view model's chat has 3, so the screen uses
    // the refetched fields with the 3 live pins. With nothing refetched, the view model's chat is
    // used as is.
    val chat = refetched.value?.let { r -> r.copy(pinnedMessages = state.chat?.pinnedMessages ?: r.pinnedMessages) } ?: state.chat
    val isChannel = chat?.type == "channel"
    // Channels count as groups here, so everything keyed on isGroup also applies to channels: no
    // peer, group bubbles, the group call bar. The checks that must leave channels out add
    // !isChannel.
    val isGroup = chat?.type == "group" || isChannel
    // Only a one-to-one chat gets a peer; an unknown myId is passed as an empty string.
    val peer = chat?.takeIf { !isGroup }?.peer(myId ?: "")
    // True only when my own member entry has the role "admin"; false while myId or the chat is
    // still null.
    val amAdmin = myId != null && chat?.members?.any { it.userId == myId && it.role == "admin" } == true
    val isProtected: (Message) -> Boolean = { m -> ContentProtection.isProtected(m, chat, myId) }
    val voicePlaying by app.voice.playingUrl.collectAsState()
    val voiceProgress by app.voice.position.collectAsState()
    val voiceSpeed by app.voice.speed.collectAsState()

    var menuOpen by remember { mutableStateOf(false) }
    var themeOpen by remember { mutableStateOf(false) }
    var layer by remember { mutableStateOf<Pair<Message, LayerRect>?>(null) }
    var deleting by remember { mutableStateOf<Message?>(null) }
    var deletingSelected by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf<Message?>(null) }
    var readInfo by remember { mutableStateOf<Message?>(null) }
    var emojiFor by remember { mutableStateOf<Message?>(null) }
    var attachOpen by remember { mutableStateOf(false) }
    var pollOpen by remember { mutableStateOf(false) }
    var checklistOpen by remember { mutableStateOf(false) }
    var locationOpen by remember { mutableStateOf(false) }
    var noteOpen by remember { mutableStateOf(false) }
    var stickersOpen by remember { mutableStateOf(false) }
    // One store per container serves the save and unsave GIF items and the layer's "is saved"
    // check.
    val stickerStore = remember(app) { StickerStore(app.appContext) }
    var imagesOpen by remember { mutableStateOf<ImagesOpen?>(null) }
    var videoOpen by remember { mutableStateOf<MediaOpen?>(null) }
    var fileOpen by remember { mutableStateOf<MediaOpen?>(null) }
    // Reset to false whenever the peer's id changes, then refilled by the blocked-list effect
    // below.
    val peerBlocked = remember(peer?.id) { mutableStateOf(false) }
    // One-line notice shown above the feed, with null hiding it. Bot answers, inline buttons,
    // reports, sticker toggles and theme changes write into it.
    val note = remember { mutableStateOf<String?>(null) }
    // A chat with a bot (its own, or a bot account as the peer) gets the bot's status and answers.
    val bot = rememberBotChat(app, chatId, peer, chat)
    val botsEnabled by BotsSupport.enabled.collectAsState()
    // A bot's non-alert answer shows as the chat's notice.
    LaunchedEffect(bot?.toast) {
        // The toast is cleared after its text is copied, so the key goes back to null and a later
        // answer restarts this effect. An answer without text is dropped and shows nothing.
        bot?.toast?.let { answer -> answer.text?.let { note.value = it }; bot.toast = null }
    }

    // The view model is told the screen is showing while this composable is in the composition.
    // The flag drops on dispose, and also when a different view model takes its place.
    DisposableEffect(vm) {
        vm.setScreenVisible(true)
        onDispose { vm.setScreenVisible(false) }
    }
    // Block state comes from the server's whole blocked list, matched by the peer's id. A failing
    // call counts as not blocked, and a chat without a peer leaves the flag false.
    LaunchedEffect(peer?.id) {
        val id = peer?.id ?: return@LaunchedEffect
        peerBlocked.value = runCatching { app.api.blockedUsers() }.getOrDefault(emptyList()).any { it.id == id }
    }
    // The jump is asked for as a post link, and onPostOpened follows at once so the caller can
    // clear initialPostId. A null id does nothing.
    LaunchedEffect(initialPostId) {
        if (initialPostId != null) {
            vm.jumpTo(initialPostId, postLink = true)
            onPostOpened()
        }
    }
    ProtectedChatWindow(ContentProtection.chatProtected(chat, myId), app)

    // Rebuilt only when the messages or the unread mark taken at opening change. The rows mix day
    // separators, an unread marker and bubbles.
    val rows = remember(state.messages, state.unreadOnOpen) { feedRows(state.messages, state.unreadOnOpen) }
    val listState = rememberLazyListState()
    // Follows the newest message; a jump scrolls to its row instead.
    LaunchedEffect(state.lastMessageId) { if (rows.isNotEmpty() && state.jump == null) listState.scrollToItem(rows.lastIndex) }
    // Looks for the bubble row of the jump target and animates to it. A target not among the
    // loaded rows is skipped. jumpDone is called either way, which clears the jump and lets the
    // newest-message follow above run again.
    LaunchedEffect(state.jump) {
        val jump = state.jump ?: return@LaunchedEffect
        val index = rows.indexOfFirst { it is FeedRow.Bubble && it.message.id == jump.messageId }
        if (index >= 0) listState.animateScrollToItem(index)
        vm.jumpDone()
    }
    // At the top row, older messages are asked for while the state says there are more. The effect
    // is keyed on rows.size too, so if a prepended page leaves the list still at index 0, the
    // check runs again.
    LaunchedEffect(listState.firstVisibleItemIndex, rows.size) {
        if (listState.firstVisibleItemIndex == 0 && rows.isNotEmpty() && state.hasMoreOlder) vm.loadOlder()
    }
    val viewerOpen = imagesOpen != null || videoOpen != null || fileOpen != null
    // While an image, video or file viewer is open this handler is off, so back does not end the
    // selection underneath.
    BackHandler(enabled = state.selecting && !viewerOpen) { vm.cancelSelection() }

    // Maps a message menu choice to its action. Reply, edit, pin, select and comments go to the
    // view model, and retry goes to the socket. The delete, report and read-info items only set
    // the state that opens their dialog below. Items not listed do nothing here.
    fun onItem(message: Message, item: MessageMenuItem) {
        when (item) {
            MessageMenuItem.Reply -> vm.reply(message)
            // Copy, the GIF toggle, save and link each run in the screen's coroutine scope, so the
            // menu returns at once.
            MessageMenuItem.Copy -> scope.launch { copyMessage(clipboard, message) }
            MessageMenuItem.Edit -> vm.startEdit(message)
            // togglePin gets false for Pin and true for Unpin; the same call serves both.
            MessageMenuItem.Pin -> vm.togglePin(message, false)
            MessageMenuItem.Unpin -> vm.togglePin(message, true)
            MessageMenuItem.Forward -> onForward(message)
            // All four removal items open one DeleteMessageDialog, which offers "for everyone" or
            // "for me".
            MessageMenuItem.Delete, MessageMenuItem.DeleteForMe, MessageMenuItem.RemoveFromGroup,
            MessageMenuItem.Discard -> deleting = message
            MessageMenuItem.Report -> reporting = message
            MessageMenuItem.Readers, MessageMenuItem.ReadTime -> readInfo = message
            MessageMenuItem.Select, MessageMenuItem.SelectAll -> vm.startSelection(message)
            MessageMenuItem.Comments -> vm.openComments(message.id)
            // A retry needs the message's client id; a message without one is left as it is.
            MessageMenuItem.Retry -> message.clientId?.let { app.socket.retrySend(it) }
            // Only the first media item is passed to the toggle. A null myId becomes an empty
            // owner.
            MessageMenuItem.SaveGif, MessageMenuItem.UnsaveGif -> message.media.firstOrNull()?.let { gif ->
                scope.launch { toggleSticker(stickerStore, myId ?: "", app, gif.url, context, note) }
            }
            MessageMenuItem.SaveMedia -> scope.launch { saveMedia(context, app, message.savableMedia()) }
            // Only a chat with a public name gives a post link; otherwise nothing is copied.
            MessageMenuItem.CopyLink -> chat?.publicName?.let { name ->
                scope.launch { copyPostLink(clipboard, name, message, context, note) }
            }
            else -> {}
        }
    }

    // The chat's look: its own theme, else its kind's, else the general one; a night override wins.
    val themeInputs by app.preferences.themeInputs.collectAsState(ThemeInputs())
    // The chat's own theme is kept on my member entry.
    val chatTheme = pickedTheme.value?.ref ?: chat?.members?.firstOrNull { it.userId == myId }?.theme
    // Recomputed only when the theme inputs, the chat's kind or the chat's chosen theme change; a
    // null type goes through ChatKind.of as is.
    val look = remember(themeInputs, chat?.type, chatTheme) { themeInputs.lookFor(ChatKind.of(chat?.type), chatTheme) }
    Box(Modifier.fillMaxSize().background(colors.surface).testTag("chat.screen")) {
        ChatBackdrop(look.background, Modifier.fillMaxSize())
        // Every Bubble in the feed reads its colours from this local, so all of them take this
        // look's theme.
        CompositionLocalProvider(LocalBubbleColors provides themeBubbleColors(look.theme)) {
            Column(Modifier.fillMaxSize().imePadding()) {
                // In selection mode the selection count bar replaces the top bar and its menu.
                if (state.selecting) {
                    ChatSelectionBar(state.selected.size, onCancel = vm::cancelSelection)
                } else {
                    Box {
                        // Status order: typing first, then the bot's header status, then the
                        // subtitle from the chat list. The call buttons exist only with a peer,
                        // and the group call only in groups that are not channels.
                        ChatTopBar(
                            title = title,
                            status = if (state.peerTyping) stringResource(R.string.chats_typing) else botHeaderStatus(bot, peer, botsEnabled) ?: subtitle,
                            showsOnline = state.peerOnline,
                            typing = state.peerTyping,
                            avatarId = peer?.id ?: chatId,
                            avatarPath = chat?.avatarUrl(myId ?: ""),
                            verified = chat?.isVerified == true || peer?.isVerified == true,
                            autoDelete = chat?.autoDeleteSeconds?.takeIf { it > 0 }?.let { autoDeleteShort(it) },
                            botBadge = bot != null,
                            onBack = onBack,
                            onTitle = { if (isGroup) onOpenGroup() else peer?.let { onOpenProfile(it.id) } },
                            onMenu = { menuOpen = true },
                            onCall = peer?.let { p -> { app.calls.call(CallPeer(p.id, title, false, chatId)) } },
                            onVideoCall = peer?.let { p -> { app.calls.call(CallPeer(p.id, title, true, chatId)) } },
                            onGroupCall = if (isGroup && !isChannel) { video -> app.groupCalls.join(chatId, title, video) } else null,
                        )
                        // The overflow menu sits in the same Box as the top bar, so it opens
                        // against the bar.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.search_in_chat_title)) },
                                onClick = { menuOpen = false; onOpenSearch() },
                                modifier = Modifier.testTag("chat.menu.search"),
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.chat_shared_media)) },
                                onClick = { menuOpen = false; onSharedMedia() },
                                modifier = Modifier.testTag("chat.menu.shared"),
                            )
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.themes_title_chat)) },
                                onClick = { menuOpen = false; themeOpen = true },
                                modifier = Modifier.testTag("chat.menu.theme"),
                            )
                            // The list of pins, where the route is joined and the chat has any.
                            if (onOpenPinned != null && !chat?.pinnedMessages.isNullOrEmpty()) DropdownMenuItem(
                                text = { Text(stringResource(R.string.chat_pinned_title)) },
                                onClick = { menuOpen = false; onOpenPinned() },
                                modifier = Modifier.testTag("chat.menu.pinned"),
                            )
                        }
                    }
                }
                GroupBotsStrip(chat, onTap = onOpenGroup)
                // Shows one pin at a time, chosen by pinnedIndex clamped to the list. For example,
                // 3 pins with pinnedIndex 5 show pins[2].
                chat?.pinnedMessages?.takeIf { it.isNotEmpty() }?.let { pins ->
                    val pin = pins[state.pinnedIndex.coerceIn(0, pins.lastIndex)]
                    Text(
                        messageSummary(pin.message, myId),
                        Modifier
                            .fillMaxWidth()
                            .background(colors.surfaceSecondary)
                            .clickable {
                                // A tap jumps to the shown pin first, then moves the index on with
                                // the pin count, so the next tap shows another pin.
                                vm.jumpTo(pin.message.id)
                                vm.nextPinned(pins.size)
                            }
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .testTag("chat.pinned"),
                        color = colors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // isGroup includes channels, so channels get the group call bar too.
                if (isGroup) GroupCallBar(app.groupCalls, chatId, title)
                // The view model's error and the local note both use ChatNotice; dismissing the
                // error goes through the view model, while the note just clears itself.
                state.error?.let { ChatNotice(it, true, vm::dismissError) }
                note.value?.let { ChatNotice(it, false, { note.value = null }) }
                // weight(1f) gives the feed all the height left between the parts above it and the
                // composer area below.
                LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("chat.feed"), state = listState) {
                    // Rows are keyed by their own keys, so when older pages are prepended, the
                    // scroll position and row state stay with their messages.
                    items(rows.size, key = { rows[it].key }) { index ->
                        when (val row = rows[index]) {
                            is FeedRow.Day -> DaySeparator(row.message.createdAt)
                            is FeedRow.Unread -> {}
                            is FeedRow.Bubble -> {
                                val message = row.message
                                // A message that ServiceMessages recognises is drawn as a capsule
                                // with no actions; any other message becomes a full bubble.
                                val info = ServiceMessages.of(message)
                                if (info != null) {
                                    ServiceCapsule(message, info, null, null, null, null)
                                } else {
                                    val mine = message.senderId == myId
                                    // Protection is worked out for this message when a viewer
                                    // opens. Images get a guard built from the list, and video and
                                    // file get the message's protection value.
                                    Bubble(
                                        message, mine, isGroup, row.startsSeries, myId, state.selecting,
                                        message.id in state.selected, voicePlaying, voiceProgress, voiceSpeed,
                                        onOpenImage = { list, i -> imagesOpen = ImagesOpen(list, i, guardFor(list, isProtected(message))) },
                                        onOpenVideo = { videoOpen = MediaOpen(it, ContentProtection.protectedIn(message, chat, myId)) },
                                        onOpenFile = { fileOpen = MediaOpen(it, ContentProtection.protectedIn(message, chat, myId)) },
                                        onToggleVoice = app.voice::toggle,
                                        onCycleVoiceSpeed = app.voice::cycleSpeed,
                                        onLongPress = { vm.startSelection(message) },
                                        onTap = { if (state.selecting) vm.toggleSelection(message) },
                                        onReply = { vm.reply(message) },
                                        onToggleReaction = { vm.toggleReaction(message, it) },
                                        onPickEmoji = { emojiFor = message },
                                        onStopLocation = { vm.stopLocation(message) },
                                        onVotePoll = { vm.votePoll(message.id, it) },
                                        onClosePoll = { vm.closePoll(message.id) },
                                        onToggleChecklist = { id, done -> vm.toggleChecklistItem(message, id, done) },
                                        onAddChecklistItem = { vm.addChecklistItem(message, it) },
                                        memberName = { id -> chat?.members?.firstOrNull { it.userId == id }?.user?.displayName },
                                        onCallBack = { video -> peer?.let { p -> app.calls.call(CallPeer(p.id, title, video, chatId)) } },
                                        highlighted = state.jump?.messageId == message.id,
                                        onLayer = { frame -> frame.bounds()?.let { layer = message to it } },
                                    )
                                    // In a bot chat, each bubble gets the bot's inline buttons for
                                    // that message, and any text they return goes to the notice.
                                    if (bot != null) BotInlineButtons(message, bot) { note.value = it }
                                }
                            }
                        }
                    }
                }
                // An edit in progress wins over a reply when both are set. The context row shows
                // only when posting is allowed.
                val replyOrEdit = state.editing ?: state.replyTo
                if (replyOrEdit != null && canPost) {
                    Row(
                        Modifier.fillMaxWidth().background(colors.surfaceSecondary).padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(if (state.editing != null) R.string.chat_edit else R.string.chat_reply) +
                                ": " + messageSummary(replyOrEdit, myId),
                            Modifier.weight(1f).testTag("composer.context"),
                            color = colors.textSecondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Cancels whichever one the row shows, edit or reply.
                        ChatBarButton(
                            Icons.Filled.Close, stringResource(R.string.chat_cancel),
                            { if (state.editing != null) vm.cancelEdit() else vm.cancelReply() },
                            testTag = "composer.context.cancel",
                        )
                    }
                }
                when {
                    // Bottom bar order: selection actions, then the blocked bar, then the
                    // read-only bar, then the composer.
                    state.selecting -> SelectionActions(
                        state.selected.size,
                        onCopy = {
                            val text = state.messages.filter { it.id in state.selected }.mapNotNull { it.content }.joinToString("\n")
                            scope.launch { copyMessage(clipboard, Message("", chatId, "", text, createdAt = "")) }
                            vm.cancelSelection()
                        },
                        onForward = {
                            val picked = state.messages.filter { it.id in state.selected }
                            picked.firstOrNull()?.let { first ->
                                ForwardBatch.put(first, picked)
                                // The whole batch is already stored in ForwardBatch under the
                                // first message; selection is cleared before onForward gets that
                                // first message. For example, 3 selected messages are stored
                                // together and forwarding opens on the first one.
                                vm.cancelSelection()
                                onForward(first)
                            }
                        },
                        onDelete = { deletingSelected = true },
                    )
                    // unblockPeer gets the flag holder along with the peer, which is how the bar
                    // can go away.
                    peerBlocked.value -> BlockedBar(onUnblock = { scope.launch { unblockPeer(app, peer, peerBlocked) } })
                    // Shown to anyone who cannot post; isChannel is passed on.
                    !canPost -> ReadOnlyBar(isChannel)
                    else -> Column {
                        // A bot with commands offers its menu above the composer.
                        if (bot != null && bot.commands.isNotEmpty()) {
                            // The flag lives on the bot state; setting it opens the command sheet
                            // below.
                            TextButton({ bot.menuOpen = true }, Modifier.testTag("chat.bot.menu")) {
                                Text(stringResource(R.string.bot_menu))
                            }
                        }
                        // A reply keyboard that botKeyboardOf finds in the loaded messages for
                        // this bot (the chat's bot, else the peer) is shown. A key sends its text
                        // at once through sendQuick.
                        if (bot != null) botKeyboardOf(state.messages, chat?.bot?.id ?: peer?.id, chat?.bot)?.let { (_, keyboard) -> BotReplyKeyboard(keyboard) { vm.sendQuick(it) } }
                        // The word being typed, the draft's last: an `@` one in a group offers the members it
                        // matches; a draft that is one `/` word in a bot chat offers the bot's commands.
                        val word = state.draft.takeLastWhile { !it.isWhitespace() }
                        // Examples: a draft "hi @an" gives word "@an" and typed "an". A draft
                        // ending in a space gives an empty word, so no hints show.
                        val typed = word.drop(1)
                        // Only chats of type "group" offer mentions, not channels. A member
                        // matches when the display name or username contains the typed part,
                        // ignoring case. Picking "anna" for "hi @an" sets the draft to "hi @anna "
                        // with a trailing space.
                        if (chat?.type == "group" && word.startsWith("@")) {
                            val hints = chat.members.map { it.user }.filter { u ->
                                u.displayName.contains(typed, true) || u.username.contains(typed, true)
                            }
                            if (hints.isNotEmpty()) MentionHints(hints) { vm.setDraft(state.draft.dropLast(word.length) + "@${it.username} ") }
                        }
                        // Command hints need the whole draft to be that one word. "/st" lists the
                        // commands starting with "st", ignoring case, while "hi /st" lists none. A
                        // pick sets the draft to "/" plus the command and a space; it is not sent.
                        if (bot != null && word == state.draft && word.startsWith("/")) {
                            val hints = bot.commands.filter { it.command.startsWith(typed, true) }
                            if (hints.isNotEmpty()) BotCommandHints(hints) { vm.setDraft("/${it.command} ") }
                        }
                        // The composer shows only when no selection, block or read-only state
                        // takes the bottom bar.
                        Composer(
                            draft = state.draft,
                            recording = state.recordingVoice,
                            locked = state.recordingLocked,
                            onDraft = vm::setDraft,
                            onSend = vm::send,
                            onAttach = { attachOpen = true },
                            onStickers = { stickersOpen = true },
                            onVoiceStart = { vm.startVoice() },
                            onVoiceRelease = vm::finishRecording,
                            onVoiceDrag = vm::onRecordDrag,
                            onVoiceLock = vm::lockRecording,
                            onVoiceSend = vm::stopVoiceAndSend,
                            onVoiceCancel = vm::cancelVoice,
                        )
                    }
                }
            }
        }
        // The send flight animation is drawn above the column until it calls back, and then the
        // view model clears it.
        state.flight?.let { SendFlight(it) { vm.setFlight(null) } }
        // The long-press layer for one message. Its plan decides which actions and items to offer
        // from the message and my rights.
        layer?.let { (message, frame) ->
            val mine = message.senderId == myId
            // An unknown myId becomes an empty owner for the sticker store and the recent-reaction
            // lists.
            val owner = myId ?: ""
            // Pinning is allowed in any chat that is not a channel, and in a channel only for
            // admins. gifSaved stays null unless the message's type is "gif". A public link is
            // offered only for channels with a public name.
            MessageLayer(
                target = LayerTarget(message.id, isChannel, mine, frame, frame, null, false, 0f, 0f),
                message = message,
                myId = myId,
                plan = layerPlan(
                    message, isChannel, mine,
                    pinned = chat?.pinnedMessages?.any { it.message.id == message.id } == true,
                    isAdmin = amAdmin, canPin = !isChannel || amAdmin, isGroup = isGroup,
                    gifSaved = message.media.firstOrNull()?.takeIf { message.type == "gif" }
                        ?.let { stickerStore.isSaved(owner, it.url) },
                    restricted = isProtected(message), canPost = canPost,
                    publicLink = isChannel && chat?.publicName != null,
                ),
                albumCount = message.media.size,
                bar = vm.recentReactions.bar(owner),
                recent = vm.recentReactions.list(owner),
                onReact = { emoji ->
                    vm.recentReactions.push(owner, emoji)
                    vm.toggleReaction(message, emoji)
                },
                onSearchEmoji = { emojiFor = message },
                onItem = { onItem(message, it) },
                onClose = { layer = null },
            )
        }
        // The sheet closes before the reaction is toggled, so one pick gives one reaction.
        emojiFor?.let { message ->
            EmojiSheet(stringResource(R.string.chat_add_reaction), { emojiFor = null }) { emoji ->
                emojiFor = null
                vm.toggleReaction(message, emoji)
            }
        }
        if (themeOpen) {
            // This chat's own theme: a background picked here is set for the chat on the server.
            val haptics = LocalHapticFeedback.current
            // Every ChatBackground entry becomes a tile, three per row.
            val backgrounds: List<Any?> = ChatBackground.entries
            // Remembered inside the if, so picked starts empty each time the sheet opens.
            val picked = remember { mutableStateOf("") }
            ModalBottomSheet({ themeOpen = false }) {
                Text(stringResource(R.string.themes_title_chat), Modifier.padding(16.dp))
                LazyVerticalGrid(GridCells.Fixed(3), Modifier.testTag("chat.themes"), contentPadding = PaddingValues(8.dp)) {
                    items(backgrounds.size) { i ->
                        ChatThemeTileItem(backgrounds, chatTheme, RoundedCornerShape(14.dp), haptics, ThemeTarget.Chat(chatId), app, picked, { ref ->
                            themeOpen = false
                            // The sheet closes first. ChatThemeApplier gets the previous theme
                            // (empty when none), the holders it may update and the notice, and
                            // runs in the launched coroutine's scope.
                            scope.launch { ChatThemeApplier(app, chatId, ref, refetched, pickedTheme, chatTheme.orEmpty(), context, note)(this) }
                        })(this, i)
                    }
                }
            }
        }
        // Unlike the hints, which only fill the draft, a command picked here closes the sheet and
        // sends "/" plus the command at once.
        if (bot != null && bot.menuOpen) {
            ModalBottomSheet({ bot.menuOpen = false }) {
                Text(stringResource(R.string.bot_commands), Modifier.padding(16.dp))
                LazyColumn(Modifier.testTag("chat.bot.commands")) {
                    items(bot.commands, key = { it.command }) { command ->
                        BotCommandRow(command) { bot.menuOpen = false; vm.sendQuick("/${it.command}") }
                    }
                }
            }
        }
        // The alert names the answer's bot, else the bot profile's display name; dismissing clears
        // the alert on the bot state.
        bot?.alert?.let { answer ->
            BotAlertDialog(answer, answer.botName ?: bot.profile?.displayName, onDismiss = { bot.alert = null })
        }
        // Reads the current copy of the message from state, so the dialog follows updates; it
        // falls back to the copy taken when the dialog opened.
        readInfo?.let { message ->
            ReadInfoDialog(
                app, state.messages.firstOrNull { it.id == message.id } ?: message, isGroup,
                memberName = { id -> chat?.members?.firstOrNull { it.userId == id }?.user?.displayName },
                onDismiss = { readInfo = null },
            )
        }
        // Deleting for everyone is offered to the sender or an admin. For me, a pending message is
        // removed through the view model, and a sent one goes to the socket's deleteMessages with
        // false.
        deleting?.let { message ->
            DeleteMessageDialog(
                pending = message.pending,
                count = 1,
                canDeleteForEveryone = message.senderId == myId || amAdmin,
                onDismiss = { deleting = null },
                onDeleteForEveryone = { deleting = null; vm.deleteMessage(message) },
                onDeleteForMe = {
                    deleting = null
                    if (message.pending) vm.deleteMessage(message)
                    else app.socket.deleteMessages(chatId, listOf(message.id), false)
                },
                album = message.media.size > 1,
            )
        }
        // The batch dialog asks the view model whether every selected message may go for everyone;
        // the flag passed to deleteSelected picks everyone (true) or me (false).
        if (deletingSelected) {
            DeleteMessageDialog(
                pending = false,
                count = state.selected.size,
                canDeleteForEveryone = vm.canDeleteForEveryone(),
                onDismiss = { deletingSelected = false },
                onDeleteForEveryone = { deletingSelected = false; vm.deleteSelected(true) },
                onDeleteForMe = { deletingSelected = false; vm.deleteSelected(false) },
            )
        }
        // Blocking from the report is offered only without isGroup, so never in groups or
        // channels. The sender's name falls back to the chat title.
        reporting?.let { message ->
            ReportSheet(
                app, message.senderId, message.sender?.displayName ?: title, message.id,
                canBlock = !isGroup,
                onDismiss = { reporting = null },
                onSent = {
                    note.value = context.getString(R.string.report_sent)
                    // A report can block the peer too; the bar follows the server's list.
                    peer?.let { p -> scope.launch { peerBlocked.value = runCatching { app.api.blockedUsers() }.getOrDefault(emptyList()).any { it.id == p.id } } }
                },
            )
        }
        // Each option closes the attach sheet before opening its own, so only one sheet shows at a
        // time.
        if (attachOpen) {
            AttachSheet(
                onDismiss = { attachOpen = false },
                onPicked = { attachOpen = false; vm.sendAttachments(it) },
                onLocation = { attachOpen = false; locationOpen = true },
                onChecklist = { attachOpen = false; checklistOpen = true },
                onPoll = { attachOpen = false; pollOpen = true },
                onVideoNote = { attachOpen = false; noteOpen = true },
            )
        }
        // Picking a sticker or GIF sends it and leaves the sheet open; an emoji is appended to the
        // draft.
        if (stickersOpen) {
            StickerSheet(
                app,
                onPickSticker = vm::sendSticker,
                onPickGif = vm::sendGif,
                onEmoji = { vm.setDraft(state.draft + it) },
                onDismiss = { stickersOpen = false },
            )
        }
        // Sends the title, the items and the two flags for what other members may do.
        if (checklistOpen) {
            ChecklistComposerSheet({ checklistOpen = false }) { title, items, othersCanAdd, othersCanCheck ->
                vm.sendChecklist(title, items, othersCanAdd, othersCanCheck)
            }
        }
        // The sheet closes before the poll is sent.
        if (pollOpen) {
            PollComposerSheet({ pollOpen = false }) { question, options, multiple, anonymous ->
                pollOpen = false
                vm.sendPoll(question, options, multiple, anonymous)
            }
        }
        // Sends the picked point with its accuracy and null as the last argument. A denied
        // permission just closes the sheet.
        if (locationOpen) {
            LocationPickerSheet(
                onDismiss = { locationOpen = false },
                onSend = { lat, lng, accuracy -> locationOpen = false; vm.sendLocation(lat, lng, accuracy, null) },
                onDenied = { locationOpen = false },
            )
        }
        // The recorded file goes out as one attachment: type video/mp4, kind "video_note", with
        // its length in seconds.
        if (noteOpen) {
            VideoNoteSheet(
                onDismiss = { noteOpen = false },
                onRecorded = { file, seconds ->
                    noteOpen = false
                    vm.sendAttachments(listOf(PreparedAttachment(file, file.name, "video/mp4", "video_note", seconds, true)))
                },
                onDenied = { noteOpen = false },
            )
        }
        // Comments open only for a post among the loaded messages. Channel-admin rights apply only
        // in channels, and each comment's protection is worked out against this chat.
        state.openComments?.let { postId ->
            state.messages.firstOrNull { it.id == postId }?.let { post ->
                CommentsScreen(
                    app, chatId, title, post, myId,
                    amChannelAdmin = isChannel && amAdmin,
                    onClose = vm::openCommentsDone,
                    isProtected = isProtected,
                    protectionOf = { m -> ContentProtection.protectedIn(m, chat, myId) },
                )
            }
        }
        // The viewers come last in the Box, so they are drawn above everything else. The video
        // player gets only whether the item is protected, while the file screen gets the
        // protection value itself.
        imagesOpen?.let { open -> ImageViewer(open.list, open.index, { imagesOpen = null }, open.guard) }
        videoOpen?.let { open -> VideoPlayerScreen(open.item, app.files, { videoOpen = null }, open.protectedIn != null) }
        fileOpen?.let { open -> FileOpenScreen(open.item, app.files, { fileOpen = null }, open.protectedIn) }
    }
}

/**
 * The input bar: attach, the text field, and send while there is text, else the voice button
 * (hold to record, slide away to cancel, up to lock).
 */
@Composable
private fun Composer(
    draft: String,
    recording: Boolean,
    locked: Boolean,
    onDraft: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit,
    onStickers: () -> Unit,
    onVoiceStart: () -> Unit,
    onVoiceRelease: () -> Unit,
    onVoiceDrag: (Float, Float, Float) -> Unit,
    onVoiceLock: () -> Unit,
    onVoiceSend: () -> Unit,
    onVoiceCancel: () -> Unit,
) {
    // The cancel distance in pixels goes with every drag to the view model, which compares the
    // drag against it.
    val cancelPx = with(LocalDensity.current) { CANCEL_DISTANCE_DP.dp.toPx() }
    // The field keeps its own caret while its text is the draft; a draft set from outside (a picked hint)
    // puts the caret at its end. A caret move alone is no new draft.
    var field by remember { mutableStateOf(TextFieldValue(draft)) }
    Row(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatBarButton(Icons.Filled.AttachFile, stringResource(R.string.attach_title), onAttach, testTag = "composer.attach")
        // For example, with draft "hi" and the field at "hi" with its caret at 1, the caret stays.
        // If the draft becomes "/start " from a hint, the field is replaced with the caret at 7.
        // Only a change of text reaches onDraft.
        TextField(
            if (field.text == draft) field else TextFieldValue(draft, TextRange(draft.length)),
            { field = it; if (it.text != draft) onDraft(it.text) },
            Modifier.weight(1f).padding(horizontal = 6.dp).testTag("composer.input"),
            placeholder = { Text(stringResource(R.string.chat_message)) },
        )
        ChatBarButton(Icons.Outlined.EmojiEmotions, stringResource(R.string.stickers_title), onStickers, testTag = "composer.stickers")
        // A locked recording swaps the mic for cancel and send buttons, because no finger is
        // holding it any more.
        if (recording && locked) {
            ChatBarButton(Icons.Filled.Close, stringResource(R.string.chat_cancel), onVoiceCancel, testTag = "composer.voice.cancel")
            ChatBarButton(Icons.AutoMirrored.Filled.Send, stringResource(R.string.chat_send), onVoiceSend, testTag = "composer.voice.send")
        } else if (draft.isNotBlank()) {
            // Send appears only while the draft has a non-blank character.
            ChatBarButton(Icons.AutoMirrored.Filled.Send, stringResource(R.string.chat_send), onSend, testTag = "composer.send")
        } else {
            // Releasing finishes only an unlocked recording that is still going; a locked one ends
            // through the cancel and send buttons above. A short tap does nothing.
            Box(
                Modifier.holdToRecord(
                    onShortTap = {},
                    onHoldStart = onVoiceStart,
                    onHoldRelease = { if (recording && !locked) onVoiceRelease() },
                    onHoldDrag = { dx, dy -> onVoiceDrag(dx, dy, cancelPx) },
                    onLock = onVoiceLock,
                ).testTag("composer.voice"),
            ) {
                // The button's own click does nothing; the hold gesture on the Box around it does
                // the work.
                ChatBarButton(Icons.Filled.Mic, stringResource(R.string.chat_voice_message), {})
            }
        }
    }
}

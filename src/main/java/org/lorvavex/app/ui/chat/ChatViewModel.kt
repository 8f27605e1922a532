/*
 * Backs one chat screen by holding a single ChatState flow that merges cached messages, server
 * pages and local bubbles for sends and uploads not yet confirmed, and by turning user actions
 * into socket calls. Construction reads the saved draft, shows the cache, loads the first page,
 * consumes any pending jump and then subscribes to socket events, pins, uploads, the outbox and
 * reconnects. Each subscription rebuilds the list through withPending, so local bubbles always sit
 * after confirmed messages. Read marks and the app-wide open-chat claim depend on both screen and
 * app visibility. Editing, replying, selection and voice recording are modes kept in state;
 * startEdit saves the draft and finishEdit restores it.
 */
package org.lorvavex.app.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.imageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.lorvavex.app.R
import org.lorvavex.app.audio.VoiceRecorder
import org.lorvavex.app.calls.CallNotifications
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Attachment
import org.lorvavex.app.data.ChannelReactionPolicy
import org.lorvavex.app.data.ChannelReactionRules
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Feed
import org.lorvavex.app.data.MediaAccess
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.OutgoingUploads
import org.lorvavex.app.data.PendingUpload
import org.lorvavex.app.data.PreparedAttachment
import org.lorvavex.app.data.Queued
import org.lorvavex.app.data.RecentReactions
import org.lorvavex.app.data.ReplyPreview
import org.lorvavex.app.data.ServiceMessages
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.mayStayFailed
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.design.ServerText

/**
 * Bound to one chatId for its whole life; app supplies the api, socket, cache, drafts, pins and
 * upload queue that every method goes through.
 */
internal class ChatViewModel(
    internal val app: AppContainer,
    internal val chatId: String,
) : ViewModel() {
    /**
     * Every change uses update, so concurrent coroutines such as load, older paging and socket
     * events each apply their change to the latest value instead of overwriting one another.
     */
    internal val _state = MutableStateFlow(ChatState())
    val state: StateFlow<ChatState> = _state.asStateFlow()

    /**
     * Holds the composer text from before the first edit; null outside editing. It is set only
     * when no edit is active, so moving from one edit to another still restores the original
     * draft.
     */
    private var draftBeforeEdit: String? = null
    /**
     * The level-sampling loop started by startVoice; stopVoiceAndSend and cancelVoice cancel it.
     */
    private var levelJob: Job? = null
    /**
     * Debounce timer: setDraft restarts it on every keystroke and it calls stopTyping 2500 ms
     * after the last one.
     */
    private var typingJob: Job? = null
    /**
     * True between typingStart and typingStop, so a burst of keystrokes sends typingStart only
     * once.
     */
    private var typingSent = false
    /**
     * False until the first successful load; passed to Feed.underSnapshot and used in the merge
     * flag of load.
     */
    private var loadedOnce = false
    /**
     * Image preloading runs at most once per view model, even across reloads after reconnects.
     */
    private var preloaded = false

    /** Sequence stamp read by [load]; ids that arrived later survive the page merge. */
    internal var arrivalSeq = 0L
    /**
     * Counts load coroutines that have not finished. arrivals is cleared only when this drops to
     * zero, so an overlapping load still sees the stamps it compares against.
     */
    internal var loadsInFlight = 0
    internal var serverCountsComments = false

    /** Whether this chat screen is shown; combined with the app's foreground state. */
    private var screenVisible: Boolean = true
    /**
     * Starts false, so nothing counts as visible and read marks are held until app.uiVisible
     * emits.
     */
    internal var appVisible: Boolean = false

    /**
     * Both flags must be true; for example, an open chat screen while the app is in the background
     * counts as hidden.
     */
    private val currentVisible: Boolean
        get() = screenVisible && appVisible

    /** Ids of messages to mark read that came in while the chat was not visible. Sent once it
     * is visible again. */
    private val unseen = mutableSetOf<String>()

    /**
     * Upload queue for the whole app; this view model reads only its own chat's entries.
     */
    private val uploads = OutgoingUploads.of(app)
    /**
     * Message id to arrival stamp, insertion ordered. load keeps ids whose stamp is above the
     * arrivalSeq it read before its request.
     */
    internal val arrivals = LinkedHashMap<String, Long>()

    /**
     * Order matters: myId and the draft are set before any bubble is built, cached messages show
     * before the network page, and the jump runs after load has been launched.
     */
    init {
        // Opening the chat removes its missed-call notification.
        CallNotifications.cancelMissed(app.appContext, chatId)
        viewModelScope.launch {
            app.uiVisible.collect { visible ->
                appVisible = visible
                visibilityChanged()
            }
        }
        viewModelScope.launch {
            // Set first because localBubble, uploadBubble, markRead and toggleReaction return
            // early while myId is null.
            _state.update { it.copy(myId = app.tokens.currentUserId()) }
            // Only the first emission of the drafts store is read; later changes come from
            // setDraft itself.
            app.drafts.all.first()[chatId]?.let { saved ->
                _state.update { it.copy(draft = saved) }
            }
            showCached()
            load()
            // load runs in its own coroutine, so jumpTo waits for loading to end before it
            // searches for the target.
            ChatJump.take(chatId)?.let { jumpTo(it, ChatJump.lastFromPostLink) }
            // Chat details from the server replace whatever the cache showed, with pins taken from
            // the local pin store rather than from the response.
            runCatching { app.api.chat(chatId) }.onSuccess { chat ->
                _state.update { it.copy(chat = chat.copy(pinnedMessages = app.pins.of(chatId))) }
            }
            // The full chat list is fetched only to seed pins for a chat the pin store has not yet
            // seen.
            if (app.pins.known(chatId)) return@launch
            runCatching { app.api.chats() }.onSuccess { app.pins.remember(it) }
        }
        app.socket.joinChat(chatId)
        listenToSocket()
        listenToPins()
        listenToUploads()
        listenToOutbox()
        // Reload after every reconnect, skipping the current connection state.
        viewModelScope.launch {
            // drop(1) skips the value the StateFlow already holds, and the filter keeps only
            // transitions to connected, so a disconnect never triggers a load.
            app.socket.connected.drop(1).filter { it }.collect { load() }
        }
    }

    /**
     * Declared after the init block, so it is created after that block runs; nothing in init may
     * use it.
     */
    private val recorder = VoiceRecorder(app.appContext)

    /**
     * Created on first use, which is the first reaction toggle or the first read by the UI.
     */
    val recentReactions: RecentReactions by lazy { RecentReactions(app.appContext) }

    internal val countedComments = HashSet<String>()

    /**
     * Called by the screen; updates the claim and read marks in the same way an app foreground
     * change does.
     */
    fun setScreenVisible(value: Boolean) {
        screenVisible = value
        visibilityChanged()
    }

    /** Claims the open chat while visible and flushes pending read marks; on hide, releases the
     * claim only if it is still this chat's. */
    internal fun visibilityChanged() {
        // While visible this chat owns app.openChatId, and marks held back while hidden are sent
        // in one batch.
        if (currentVisible) {
            app.openChatId.value = chatId
            if (unseen.isNotEmpty()) {
                app.socket.readMessages(chatId, unseen.toList())
                unseen.clear()
            }
        } else {
            // Another chat may already have taken the claim, so it is released only if it still
            // names this chat.
            app.openChatId.compareAndSet(chatId, null)
        }
    }

    private fun listenToPins() {
        viewModelScope.launch {
            // Only a change in this chat's pins reaches the state; updates for other chats are
            // dropped by distinctUntilChanged.
            app.pins.byChat
                .map { it[chatId].orEmpty() }
                .distinctUntilChanged()
                .collect { pins -> _state.update { it.copy(chat = it.chat?.copy(pinnedMessages = pins)) } }
        }
    }

    private suspend fun showCached() {
        // The cached chat header is used only if nothing is set yet, and it is checked again
        // inside update because a network result may land while the cache is read.
        if (_state.value.chat == null) {
            runCatching { app.cache.loadChats() }.getOrNull()
                ?.firstOrNull { it.id == chatId }
                ?.let { chat -> _state.update { if (it.chat == null) it.copy(chat = chat) else it } }
        }
        val cached = app.cache.loadMessages(chatId)
        _state.update {
            // Pending bubbles are removed before the snapshot merge and rebuilt by withPending
            // afterwards, so they are never stored in the cache shape.
            it.copy(messages = withPending(Feed.underSnapshot(it.messages.filter { m -> !m.pending }, cached, loadedOnce)))
        }
    }

    /** Server messages followed by local bubbles for queued sends and uploads not yet confirmed. */
    internal fun withPending(server: List<Message>): List<Message> {
        // Comments, unshowable service messages and old local bubbles are dropped; the bubbles are
        // rebuilt below from the live queue and uploads.
        val confirmed = server.filter { !it.pending && !it.isComment && ServiceMessages.showable(it) }
        // A send whose server copy has arrived carries the same clientId, so its bubble is hidden
        // and no duplicate is shown.
        val confirmedIds = confirmed.mapNotNullTo(HashSet()) { it.clientId }
        val queued = app.socket.queue.value.filter {
            it.outgoing.chatId == chatId && it.outgoing.threadParentId == null && it.outgoing.clientId !in confirmedIds
        }
        // An upload that also sits in the socket queue is drawn once, as a queued bubble.
        val queuedIds = queued.mapTo(HashSet()) { it.outgoing.clientId }
        val uploading = uploads.of(chatId)
            .filter { it.clientId !in confirmedIds && it.clientId !in queuedIds }
            .mapNotNull { uploadBubble(it, confirmed) }
        val local = queued.mapNotNull { localBubble(it, confirmed) }
        // Local bubbles always follow confirmed messages. Example: confirmed [A, B], a queued send
        // at time 5 and an upload at time 3 give [A, B, upload, queued].
        return confirmed + (local + uploading).sortedBy { it.createdAt }
    }

    private fun listenToOutbox() {
        viewModelScope.launch {
            // Any change to this chat's queued sends, including a send being marked failed,
            // rebuilds the bubbles.
            app.socket.queue
                .map { queue -> queue.filter { it.outgoing.chatId == chatId } }
                .distinctUntilChanged()
                .collect { refreshPending() }
        }
    }

    private fun localBubble(queued: Queued, around: List<Message>): Message? {
        val outgoing = queued.outgoing
        // Polls, checklists and locations get no local bubble, and neither does a send with no
        // text and no attachments.
        if (outgoing.type in setOf("poll", "checklist", "location")) return null
        if (outgoing.content.isNullOrBlank() && outgoing.attachments.isEmpty()) return null
        // With no known user id no bubble can be attributed, so none is drawn.
        val myId = _state.value.myId ?: return null
        val replied = outgoing.replyToId?.let { id -> around.firstOrNull { it.id == id } }
        return Message(
            id = (if (queued.failed) "failed:" else LOCAL_PREFIX) + outgoing.clientId,
            chatId = outgoing.chatId,
            senderId = myId,
            content = outgoing.content,
            type = outgoing.type,
            replyToId = outgoing.replyToId,
            quote = outgoing.quote,
            createdAt = outgoing.createdAt,
            replyTo = replied?.let { ReplyPreview(id = it.id, content = it.content, sender = it.sender) },
            media = outgoing.attachments.mapIndexed { i, attachment ->
                MediaItem(
                    "${outgoing.clientId}-$i", attachment.type, attachment.url, attachment.filename,
                    thumbnail = attachment.thumbnail, size = attachment.size, duration = attachment.duration,
                    width = attachment.width, height = attachment.height,
                )
            },
            clientId = outgoing.clientId,
            pending = true,
        )
    }

    /**
     * Draws an upload still in progress from its local files; sendAttachments never enqueues an
     * empty list, which first() depends on.
     */
    private fun uploadBubble(item: PendingUpload, around: List<Message>): Message? {
        val myId = _state.value.myId ?: return null
        val replied = item.replyToId?.let { id -> around.firstOrNull { it.id == id } }
        return Message(
            id = LOCAL_PREFIX + item.clientId,
            chatId = item.chatId,
            senderId = myId,
            content = item.caption,
            type = item.sources.first().type,
            replyToId = item.replyToId,
            createdAt = item.createdAt,
            replyTo = replied?.let { ReplyPreview(id = it.id, content = it.content, sender = it.sender) },
            media = item.sources.mapIndexed { i, source ->
                MediaItem(
                    "${item.clientId}-$i",
                    source.type,
                    OutgoingUploads.localUrl(source.file),
                    source.filename,
                    thumbnail = source.poster?.let { OutgoingUploads.localUrl(it) },
                    size = item.sizes.getOrNull(i),
                    duration = source.duration,
                    width = source.width,
                    height = source.height,
                )
            },
            clientId = item.clientId,
            pending = true,
        )
    }

    /**
     * Rebuilds the local bubbles against the current list; withPending removes the old ones first,
     * so repeated calls do not stack them.
     */
    internal fun refreshPending() {
        _state.update { it.copy(messages = withPending(it.messages)) }
    }

    private fun listenToUploads() {
        viewModelScope.launch {
            uploads.items
                .map { items -> items.filter { it.chatId == chatId } }
                .distinctUntilChanged()
                .collect { refreshPending() }
        }
        // Upload notices for this chat are shown as the screen error.
        viewModelScope.launch {
            uploads.notices
                .filter { it.chatId == chatId }
                .collect { notice -> _state.update { it.copy(error = notice.message) } }
        }
    }

    /**
     * Fetches the newest PAGE messages and merges them into the list; it can run several times at
     * once, after a reconnect for example.
     */
    internal fun load() {
        viewModelScope.launch {
            // Stamp taken before the request; any message stamped later arrived during the fetch.
            val seenSeq = arrivalSeq
            loadsInFlight++
            try {
                val page = app.api.messages(chatId, PAGE)
                // Fetches chat details only while both the header and the unread marker are still
                // missing, which is the case before the first successful load.
                if (_state.value.chat == null && _state.value.unreadOnOpen == null) {
                    runCatching { app.api.chat(chatId) }.onSuccess { chat ->
                        _state.update {
                            if (it.chat == null) it.copy(chat = chat.copy(pinnedMessages = app.pins.of(chatId))) else it
                        }
                    }
                }
                // Example: seenSeq 10 and arrivals {m1=9, m2=12} give {m2}, so m2 reaches the
                // merge as arrived during this fetch.
                val arrivedSince = arrivals.filterValues { it > seenSeq }.keys.toSet()
                _state.update {
                    // The third argument is true only when the page is full (50 or more) and an
                    // earlier load has already succeeded.
                    val merged = Feed.merge(
                        it.messages.filter { m -> !m.pending },
                        page,
                        page.size >= PAGE && loadedOnce,
                        arrivedSince,
                    )
                    it.copy(
                        messages = withPending(merged),
                        loading = false,
                        error = null,
                        unreadOnOpen = it.unreadOnOpen ?: firstUnreadIn(merged, it.myId, amChannelAdmin(it.chat, it.myId)),
                    )
                }
                loadedOnce = true
                // Saves the list as it stands after the merge.
                app.cache.saveMessages(chatId, _state.value.messages)
                // Only the fetched page is marked read, and only messages that markRead itself
                // selects.
                markRead(page)
                preloadImages()
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = if (it.messages.isEmpty()) app.appContext.getString(R.string.chat_load_failed) else null,
                    )
                }
            } finally {
                // Stamps are released only when no load remains; clearing them earlier would hide
                // arrivals from a load still in flight.
                loadsInFlight--
                if (loadsInFlight == 0) arrivals.clear()
            }
        }
    }

    private fun preloadImages() {
        // The flag is set before the settings check, so turning preloads on later has no effect
        // for this view model.
        if (preloaded) return
        preloaded = true
        val settings = EnergySettings.of(app.appContext)
        if (!settings.preloads) return
        val addresses = preloadAddresses(_state.value.messages) { MediaAccess.url(it) }
        if (addresses.isEmpty()) return
        // Decodes at 64 px, enough to warm the image loader's cache for the first render of each
        // address.
        viewModelScope.launch(Dispatchers.IO) {
            val loader = app.appContext.imageLoader
            for (address in addresses) {
                loader.execute(
                    ImageRequest.Builder(app.appContext).data(address).size(PRELOAD_DECODE_PX).build()
                )
            }
        }
    }

    fun loadOlder() {
        viewModelScope.launch { loadOlderPage() }
    }

    /** Loads one older page; true when it added at least one message. */
    private suspend fun loadOlderPage(): Boolean {
        val s = _state.value
        // mayLoadOlder decides from the current state whether another older page may be requested.
        if (!mayLoadOlder(s)) return false
        _state.update { it.copy(loadingOlder = true) }
        return try {
            // The cursor is the createdAt of the first message in the list, which is the oldest
            // one loaded.
            val older = app.api.messages(chatId, before = s.messages.first().createdAt)
            // A short page marks the end of history; for example 30 results, fewer than 50, set
            // hasMoreOlder false.
            if (older.size < PAGE) _state.update { it.copy(hasMoreOlder = false) }
            // Returning here still runs the finally block, so loadingOlder is always cleared.
            if (older.isEmpty()) return false
            var added = 0
            _state.update {
                // Known ids are read inside update against the latest list, so messages added in
                // the meantime by socket events are not duplicated.
                val known = it.messages.mapTo(HashSet()) { m -> m.id }
                val fresh = older.filter { m -> m.id !in known && !m.isComment && ServiceMessages.showable(m) }
                added = fresh.size
                it.copy(messages = fresh + it.messages)
            }
            // A page holding only known or hidden messages returns false, which ends the paging
            // loops in jumpTo and openComments.
            added > 0
        } catch (e: Exception) {
            false
        } finally {
            _state.update { it.copy(loadingOlder = false) }
        }
    }

    /** Pages back until [messageId] is loaded (at most [JUMP_PAGES] pages), then asks the list to
     * scroll to it. */
    fun jumpTo(messageId: String, postLink: Boolean = false) {
        if (messageId.isBlank()) return
        viewModelScope.launch {
            // Waits up to 10 seconds for the initial load; after the timeout the search uses
            // whatever is loaded.
            withTimeoutOrNull(10_000L) { _state.first { !it.loading } }
            if (_state.value.messages.none { it.id == messageId }) {
                _state.update { it.copy(jumping = true) }
                try {
                    var pages = 0
                    // Stops on the first of: five pages done, target found, no older history, or a
                    // page that added nothing.
                    while (pages < JUMP_PAGES &&
                        _state.value.messages.none { it.id == messageId } &&
                        _state.value.hasMoreOlder &&
                        loadOlderPage()
                    ) pages++
                } finally {
                    _state.update { it.copy(jumping = false) }
                }
            }
            val found = _state.value.messages.any { it.id == messageId }
            // The found flag lets the list react when the target could not be loaded.
            _state.update { it.copy(jump = Jump(messageId, found, postLink)) }
        }
    }

    fun jumpDone() = _state.update { it.copy(jump = null) }

    fun openComments(postId: String) {
        if (postId.isBlank()) return
        viewModelScope.launch {
            // Waits for loading to finish before searching, then pages back like jumpTo.
            _state.first { !it.loading }
            if (_state.value.messages.none { it.id == postId }) {
                _state.update { it.copy(jumping = true) }
                try {
                    var pages = 0
                    while (pages < JUMP_PAGES &&
                        _state.value.messages.none { it.id == postId } &&
                        _state.value.hasMoreOlder &&
                        loadOlderPage()
                    ) pages++
                } finally {
                    _state.update { it.copy(jumping = false) }
                }
            }
            // The comments open, and the list scrolls, only if the post was found; otherwise
            // nothing changes.
            if (_state.value.messages.any { it.id == postId }) {
                _state.update { it.copy(jump = Jump(postId, true), openComments = postId) }
            }
        }
    }

    fun openCommentsDone() = _state.update { it.copy(openComments = null) }

    fun setDraft(value: String) {
        _state.update { it.copy(draft = value) }
        // While editing, the composer text is not saved as the chat draft and no typing signal is
        // sent.
        if (_state.value.editing != null) return
        viewModelScope.launch { app.drafts.set(chatId, value) }
        if (value.isNotBlank() && !typingSent) {
            typingSent = true
            app.socket.typingStart(chatId)
        }
        // Example: keys pressed one second apart keep the timer alive; typingStop goes out 2.5
        // seconds after the last key.
        typingJob?.cancel()
        typingJob = viewModelScope.launch {
            delay(2500)
            stopTyping()
        }
    }

    fun setFlight(url: String?) {
        _state.update { it.copy(flight = url) }
    }

    fun nextPinned(count: Int) {
        if (count <= 1) return
        // Wraps round: index 2 with count 3 becomes 0. With one pin or none the index stays put.
        _state.update { it.copy(pinnedIndex = (it.pinnedIndex + 1) % count) }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    fun reply(message: Message) {
        if (message.pending) return
        // Quote and edit are mutually exclusive. A reply selected from the message menu is a
        // fresh user decision, so it supersedes an edited draft instead of joining it.
        if (_state.value.editing != null) finishEdit()
        _state.update { it.copy(replyTo = message) }
    }

    fun cancelReply() = _state.update { it.copy(replyTo = null) }

    fun captionMayBeEmpty(message: Message): Boolean =
        message.editsCaption() && ChannelsFeature.posts4.value

    fun startEdit(message: Message) {
        if (message.pending || message.isService) return
        // Saves the draft only on entering edit mode, so a second edit keeps the first saved
        // draft.
        if (_state.value.editing == null) draftBeforeEdit = _state.value.draft
        stopTyping()
        // Editing replaces the composer text and clears any reply, since the two modes exclude
        // each other.
        _state.update { it.copy(draft = message.content ?: "", replyTo = null, editing = message) }
    }

    fun cancelEdit() = finishEdit()

    /** Reports an edit of someone else's message that the server did not confirm in time. */
    private fun watchEdit(messageId: String) {
        // Started undispatched so the wait is already collecting when send calls editMessage right
        // afterwards.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            val accepted = withTimeoutOrNull(EDIT_WAIT_MS) {
                app.socket.events.first { it is SocketEvent.MessageEdited && it.message.id == messageId }
            }
            // No matching edit event within 8 seconds shows the not-applied error; the edit itself
            // is left in place.
            if (accepted == null) {
                _state.update { it.copy(error = app.appContext.getString(R.string.channel_edit_not_applied)) }
            }
        }
    }

    private fun finishEdit() {
        val restored = draftBeforeEdit ?: ""
        draftBeforeEdit = null
        _state.update { it.copy(draft = restored, editing = null) }
    }

    fun toggleReaction(message: Message, emoji: String, policy: ChannelReactionPolicy? = null) {
        if (message.pending || message.isService) return
        val me = _state.value.myId ?: return
        // Removing one's own reaction is always allowed; only adds go through the channel reaction
        // rules.
        val mine = message.reactions.any { it.emoji == emoji && it.userId == me }
        if (mine) {
            app.socket.removeReaction(chatId, message.id, emoji)
        } else if (ChannelReactionRules.canAdd(emoji, policy, ChannelReactionRules.kinds(message.reactions))) {
            app.socket.addReaction(chatId, message.id, emoji)
            // Bring it to the front only on a fresh add.
            recentReactions.push(me, emoji)
        }
    }

    fun deleteMessage(message: Message) {
        // A pending message never reached the server, so it is cancelled in both the socket queue
        // and the upload queue, and its bubble is rebuilt away.
        if (message.pending) {
            message.clientId?.let {
                app.socket.cancelPending(it)
                uploads.cancel(it)
            }
            refreshPending()
            return
        }
        app.socket.deleteMessage(chatId, message.id)
    }

    fun sendPoll(question: String, options: List<String>, multiple: Boolean, anonymous: Boolean) {
        // takeReply consumes the reply target, so it is used by this send only.
        app.socket.sendPoll(chatId, question, options, multiple, anonymous, takeReply())
    }

    fun sendSticker(url: String) {
        app.socket.sendSticker(chatId, url, takeReply())
        refreshPending()
        // Hands the sent URL to the UI through flight.
        setFlight(url)
    }
    fun sendGif(url: String) {
        app.socket.sendMessage(chatId, type = "gif", attachments = listOf(Attachment(url, "gif", "animation.gif")), replyToId = takeReply())
        refreshPending()
        setFlight(url)
    }

    fun votePoll(messageId: String, optionId: String) = app.socket.votePoll(messageId, optionId)
    fun closePoll(messageId: String) = app.socket.closePoll(messageId)
    fun toggleChecklistItem(message: Message, itemId: String, done: Boolean) =
        app.socket.toggleChecklistItem(chatId, message.id, itemId, done)
    fun addChecklistItem(message: Message, text: String) =
        app.socket.addChecklistItem(chatId, message.id, text)
    fun stopLocation(message: Message) = app.socket.stopLocation(chatId, message.id)

    fun sendChecklist(title: String, items: List<String>, othersCanAdd: Boolean, othersCanCheck: Boolean) {
        app.socket.sendChecklist(chatId, title, items, othersCanAdd, othersCanCheck, takeReply())
    }

    fun sendLocation(latitude: Double, longitude: Double, accuracy: Double?, liveMinutes: Int?) {
        app.socket.sendLocation(chatId, latitude, longitude, accuracy, null, liveMinutes, takeReply())
    }

    fun togglePin(message: Message, pinned: Boolean) {
        if (message.pending) return
        // pinned is the message's current state: true unpins. The local pin store changes at once,
        // without waiting for the server.
        if (pinned) {
            app.socket.unpinMessage(chatId, message.id)
            app.pins.unpinned(chatId, message.id)
        } else {
            app.socket.pinMessage(chatId, message.id)
            app.pins.pinned(chatId, message)
        }
    }

    fun startSelection(message: Message) =
        _state.update { it.copy(selecting = true, selected = setOf(message.id)) }

    fun toggleSelection(message: Message) {
        _state.update {
            // Deselecting the last message leaves selection mode entirely.
            val next = if (message.id in it.selected) it.selected - message.id else it.selected + message.id
            if (next.isEmpty()) it.copy(selecting = false, selected = emptySet())
            else it.copy(selected = next)
        }
    }

    fun cancelSelection() = _state.update { it.copy(selecting = false, selected = emptySet()) }

    /** Bulk-delete the selected messages. Pending (not-yet-sent) ones are cancelled locally with
     * their upload; confirmed ones are deleted server-side, for everyone or just for me. */
    fun deleteSelected(forEveryone: Boolean) {
        val picked = _state.value.messages.filter { it.id in _state.value.selected }
        if (picked.isEmpty()) return
        // Pending messages are cancelled locally; only confirmed ids go to the server in one call.
        val (local, server) = picked.partition { it.pending }
        local.forEach { p -> p.clientId?.let { app.socket.cancelPending(it); uploads.cancel(it) } }
        if (server.isNotEmpty()) app.socket.deleteMessages(chatId, server.map { it.id }, forEveryone)
        if (local.isNotEmpty()) refreshPending()
        cancelSelection()
    }

    /** Whether the selection may be deleted for everyone: true only when every selected message
     * is yours. An empty selection counts as deletable. */
    fun canDeleteForEveryone(): Boolean {
        // With no known user id, deleting for everyone is not offered.
        val me = _state.value.myId ?: return false
        return _state.value.messages
            .filter { it.id in _state.value.selected }
            .all { it.senderId == me }
    }

    fun send() {
        val s = _state.value
        val text = s.draft.trim()
        val editing = s.editing
        // An empty composer is normally nothing to send. Captioned media/sticker edits are the
        // one exception: clearing their caption is a real text edit rather than a blank message.
        if (text.isEmpty() && !(editing != null && captionMayBeEmpty(editing))) return

        // An edit that leaves the text unchanged only leaves edit mode; nothing is sent.
        if (editing != null && !editChangesText(editing.content, text)) {
            finishEdit()
            return
        }
        // An edit needs a live socket; the text stays in the composer otherwise.
        if (editing != null && !app.socket.connected.value) {
            _state.update { it.copy(error = app.appContext.getString(R.string.chat_edit_failed)) }
            return
        }

        stopTyping()
        if (editing != null) {
            // The watch applies only to another sender's message, where the server may decline the
            // edit.
            if (editing.senderId != s.myId) watchEdit(editing.id)
            app.socket.editMessage(chatId, editing.id, text)
            finishEdit()
        } else {
            // The composer and reply are cleared before sending; the stored draft is cleared in
            // the background.
            _state.update { it.copy(draft = "", replyTo = null, editing = null) }
            viewModelScope.launch { app.drafts.clear(chatId) }
            app.socket.sendMessage(chatId, text, replyToId = s.replyTo?.id)
            // Shows the queued bubble immediately, without waiting for the outbox flow to emit.
            refreshPending()
        }
    }

    /** Sends a quick reply directly with its own reply target, never through the draft, so it
     * cannot clobber what the user is typing. The reply chip is consumed, like a normal send.
     */
    fun sendQuick(text: String) {
        val t = text.trim()
        if (t.isEmpty()) return
        val replyId = _state.value.replyTo?.id
        // The reply chip is cleared only if one was set, avoiding a needless state emission.
        if (replyId != null) _state.update { it.copy(replyTo = null) }
        app.socket.sendMessage(chatId, t, replyToId = replyId)
        refreshPending()
    }

    /** Returns the id of the message being replied to and clears the reply target. */
    private fun takeReply(): String? = _state.value.replyTo?.id?.also {
        _state.update { state -> state.copy(replyTo = null) }
    }

    fun sendAttachments(sources: List<PreparedAttachment>) {
        if (sources.isEmpty()) return
        val s = _state.value
        // Voice notes and video notes never take the draft as a caption, and neither does anything
        // sent during an edit.
        val text = if (s.editing == null && sources.first().type !in setOf("voice", "video_note")) {
            s.draft.trim().takeIf { it.isNotEmpty() }
        } else null
        // The draft becomes the caption and the reply target is consumed with this upload.
        uploads.enqueue(chatId, sources, text, takeReply())
        if (text != null) {
            _state.update { it.copy(draft = "") }
            viewModelScope.launch { app.drafts.clear(chatId) }
            stopTyping()
        }
        refreshPending()
    }

    /** Starts recording. Returns false when the recorder could not start, so the composer does
     * not sit in a "recording" state that can never produce a note. */
    fun startVoice(): Boolean {
        // On failure the state is untouched and no sampling loop starts.
        if (!recorder.start()) return false
        _state.update {
            it.copy(
                recordingVoice = true,
                recordingLocked = false,
                recordingCancelArmed = false,
                recordingDuration = 0.0,
                voiceLevels = emptyList(),
                modeHint = null,
            )
        }
        // Each 80 ms tick adds 0.08 s to the duration and one level sample; with MAX_LEVELS 120
        // the waveform holds the last 9.6 seconds.
        levelJob = viewModelScope.launch {
            while (recorder.recording.value) {
                recorder.sampleLevel()
                _state.update {
                    it.copy(
                        voiceLevel = recorder.level.value,
                        recordingDuration = it.recordingDuration + 0.08,
                        voiceLevels = (it.voiceLevels + recorder.level.value).takeLast(MAX_LEVELS),
                    )
                }
                delay(80)
            }
        }
        return true
    }

    /**
     * The hint describes the new mode: a voice recorder switches to circle and shows circleHint.
     */
    fun toggleRecordMode(voiceHint: String, circleHint: String) = _state.update {
        it.copy(
            recordsCircle = !it.recordsCircle,
            modeHint = if (!it.recordsCircle) circleHint else voiceHint,
        )
    }

    fun dismissModeHint() = _state.update { it.copy(modeHint = null) }

    fun onRecordDrag(dx: Float, dy: Float, cancelDistancePx: Float) {
        // Only a leftward drag arms cancel; dy is ignored. Example: cancelDistancePx 100 and dx
        // -120 arm it, dx -80 does not.
        val cancel = (-dx) >= cancelDistancePx
        // State changes only when the armed flag flips, not on every drag event.
        if (cancel != _state.value.recordingCancelArmed) _state.update { it.copy(recordingCancelArmed = cancel) }
    }

    fun lockRecording() = _state.update { it.copy(recordingLocked = true) }

    fun finishRecording() {
        // Releasing while cancel is armed discards the recording instead of sending it.
        if (_state.value.recordingCancelArmed) cancelVoice() else stopVoiceAndSend()
    }

    fun stopVoiceAndSend() {
        levelJob?.cancel()
        // If the recorder returns no file, the recording UI is cleared and nothing is sent.
        val (file, duration) = recorder.stop() ?: run { clearRecording(); return }
        clearRecording()
        // The recording goes out through sendAttachments, which skips the draft caption because of
        // its voice type.
        app.appContext.getString(R.string.chat_voice_message).let { voiceTitle ->
            sendAttachments(listOf(PreparedAttachment(
                file,
                "voice.m4a",
                "audio/mp4",
                "voice",
                duration,
                true,
                voiceTitle,
            )))
        }
    }

    fun cancelVoice() {
        levelJob?.cancel(); recorder.cancel(); clearRecording()
    }

    private fun clearRecording() = _state.update {
        it.copy(recordingVoice = false, voiceLevel = 0f, recordingDuration = 0.0, recordingCancelArmed = false, recordingLocked = false, voiceLevels = emptyList())
    }

    private fun stopTyping() {
        typingJob?.cancel()
        if (typingSent) { typingSent = false; app.socket.typingStop(chatId) }
    }

    private fun listenToSocket() {
        viewModelScope.launch {
            // Every socket event passes to one collector bound to this view model.
            app.socket.events.collect(SocketEventCollector(this@ChatViewModel))
        }
    }

    internal fun updateMessage(id: String, change: (Message) -> Message) {
        _state.update { state ->
            if (state.messages.none { it.id == id }) state
            else state.copy(messages = state.messages.map { if (it.id == id) change(it) else it })
        }
    }

    internal fun onServerError(event: SocketEvent.ServerError) {
        val failed = event.failed
        if (failed != null && failed.chatId == chatId) {
            // A send allowed to stay failed only redraws its bubble with the failed id; no error
            // is shown.
            if (mayStayFailed(failed)) {
                refreshPending()
                return
            }
            _state.update { it.copy(error = event.message) }
        } else {
            // Other errors are translated by code where an app context exists, falling back to the
            // server text, and shown only while the chat is visible.
            val text = AppLocale.appContext()?.let { ServerText.byCode(it, event.code) } ?: event.message
            if (currentVisible) _state.update { it.copy(error = text) }
        }
    }

    /** Sends read marks for others' messages not yet read by me, or keeps them until the chat is
     * visible. */
    internal fun markRead(messages: List<Message>) {
        val myId = _state.value.myId ?: return
        val ids = messages
            .filter { m ->
                m.senderId != myId && !m.pending && !m.isService && m.readBy.none { it.userId == myId }
            }
            .map { it.id }
        // While hidden, ids wait in unseen until visibilityChanged sends them.
        if (!currentVisible) {
            unseen.addAll(ids)
            return
        }
        app.socket.readMessages(chatId, ids)
    }

    override fun onCleared() {
        // Stops any recording and typing signal, leaves the chat on the socket and releases the
        // open-chat claim only if it still names this chat.
        cancelVoice()
        stopTyping()
        app.socket.forgetChat(chatId)
        // Only clear the open-chat claim if it is still this chat's.
        app.openChatId.compareAndSet(chatId, null)
        super.onCleared()
    }

    private companion object {
        /**
         * Wait for the edit echo in watchEdit, in milliseconds.
         */
        const val EDIT_WAIT_MS = 8000L
        const val JUMP_PAGES = 5
        const val LOCAL_PREFIX = "local:"
        const val MAX_LEVELS = 120
        const val PAGE = 50
        const val PRELOAD_DECODE_PX = 64

        /**
         * True only for a channel where my membership has the role admin; load passes it to
         * firstUnreadIn.
         */
        fun amChannelAdmin(chat: Chat?, myId: String?): Boolean =
            chat?.type == "channel" && myId != null &&
                chat.members.any { it.userId == myId && it.role == "admin" }
    }
}

/*
 * Keeps the chat-list screen's state in one MutableStateFlow, filled from the local cache, API
 * calls, socket events and the story, draft and folder flows. Construction starts every feed. It
 * sets myId, shows cached chats, starts the network loads and subscribes to socket events through
 * ChatListSocketCollector, which calls back into handlers such as onNewMessage, onTyping,
 * onPresence and applyMute. User actions run in viewModelScope: mute is applied at once and rolled
 * back on failure, while pin, archive and delete wait for the server's answer. openChatId stops
 * unread counting for the chat on screen and is passed to the banner rules.
 */
package org.lorvavex.app.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.NotHuman
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.SocketEvent
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.data.avatarUrl
import org.lorvavex.app.data.isMuted
import org.lorvavex.app.data.searchPublicChannels
import org.lorvavex.app.push.NotificationSounds
import org.lorvavex.app.push.doNotDisturbOn
import org.lorvavex.app.push.inAppAlert
import org.lorvavex.app.ui.common.InAppBanners
import org.lorvavex.app.ui.common.InAppItem
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.settings.NotificationKindId
import org.lorvavex.app.ui.stories.StoryUpdates

class ChatListViewModel(internal val app: AppContainer) : ViewModel() {

    /**
     * Internal so that code outside this class in the same module can read and write the state
     * directly.
     */
    internal val _state = MutableStateFlow(ChatListState())
    val state: StateFlow<ChatListState> = _state.asStateFlow()
    /**
     * Id of the chat the user has open, or null. onNewMessage reads it to skip unread increments,
     * and showBanner passes it to inAppAlert as chatOpen.
     */
    private var openChatId: String? = null

    /**
     * Recomputed whenever any of the three sources emits. WhileSubscribed(5_000) keeps the sources
     * collected for five seconds after the last subscriber leaves. The value is empty until the
     * first combination arrives.
     */
    val ongoingCalls: StateFlow<List<OngoingGroupCall>> =
    combine(
        app.groupCalls.activeCalls,
        app.groupCalls.state,
        _state,
    ) { active, callState, ui ->
        org.lorvavex.app.ui.chats.ongoingCalls(active, callState, ui)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Story ids marked viewed during this ViewModel's life. They are laid over every later story
     * load, so a fresh server list cannot bring an unviewed flag back.
     */
    private val viewedHere = mutableSetOf<String>()

    /**
     * The pending debounced search. Each call to setQuery cancels it so that only the latest text
     * runs.
     */
    private var searchJob: Job? = null

    /**
     * Typing timers keyed "chatId|userId". Each timer clears one user's indicator in one chat.
     */
    private val typingJobs = mutableMapOf<String, Job>()

    init {
        // The group-call service hears the server's "call in progress" reports only once attached;
        // ongoingCalls reads them.
        app.groupCalls.attach()
        // myId is set before the cache is shown because sorted and withViewedHere depend on it.
        // showCached is awaited so stored chats appear first; the calls after it only launch their
        // own coroutines.
        viewModelScope.launch {
            _state.update { it.copy(myId = app.tokens.currentUserId()) }
            showCached()
            refresh()
            loadStories()
            loadBirthdays()
        }
        viewModelScope.launch {
            // A null user is ignored, so the id taken from the tokens stays in place until a real
            // user arrives.
            app.me.collect { user ->
                if (user != null) _state.update { it.copy(myId = user.id, me = user) }
            }
        }
        viewModelScope.launch { loadMe() }
        listenToSocket()

        viewModelScope.launch {
            // Ids of stories not in the current groups are ignored and never added to viewedHere.
            StoryUpdates.viewed.collect { storyId ->
                if (_state.value.stories.any { g -> g.stories.any { it.id == storyId } }) {
                    markViewed(storyId)
                }
            }
        }

        viewModelScope.launch {
            StoryUpdates.changed.collect {
                loadStories()
            }
        }
        viewModelScope.launch {
            // Every connection change reaches the state. A true value also fires
            // StoryUpdates.changed, which the collector above answers with loadStories.
            app.socket.connected.collect { ok ->
                _state.update { it.copy(connected = ok) }
                if (ok) StoryUpdates.changed()
            }
        }
        viewModelScope.launch {
            // drop(1) skips the first emission, which is the value present at subscription. Only
            // later switches to true, meaning reconnects, reload stories and chats.
            app.socket.connected.drop(1).filter { it }.collect {
                loadStories()
                reloadChats()
            }
        }

        viewModelScope.launch {
            app.drafts.all.collect { drafts -> _state.update { it.copy(drafts = drafts) } }
        }
        viewModelScope.launch {
            app.folders.folders.collect { folders -> _state.update { it.copy(folders = folders) } }
        }
    }

    internal suspend fun loadMe() {
        app.refreshMe()
    }

    fun setOpenChat(chatId: String?) {
        openChatId = chatId
        // The unread count is zeroed only locally. Passing null just forgets the open chat.
        if (chatId != null) _state.update { state ->
            state.copy(chats = state.chats.map { chat ->
                if (chat.id == chatId) chat.copy(unreadCount = 0) else chat
            })
        }
    }

    private suspend fun showCached() {
        val cached = app.cache.loadChats()
        // An empty cache leaves the state untouched, so the loading flags stay as they are until
        // reloadChats finishes.
        if (cached.isEmpty()) return
        NotHuman.noteChats(cached)
        _state.update { it.copy(chats = sorted(cached, it.myId)) }
        // Only chats that pins does not already know are handed to it. reloadChats, by contrast,
        // passes every chat.
        app.pins.remember(cached.filterNot { app.pins.known(it.id) })
    }

    fun selectFolder(id: String?) {
        _state.update { it.copy(folder = id) }
    }

    fun setQuery(text: String) {
        _state.update { it.copy(query = text) }
        searchJob?.cancel()
        val needle = text.trim()
        // The query is trimmed before the length check. For example, " a " becomes "a", which has
        // length 1, so all hits are cleared and no request is made.
        if (needle.length < 2) {
            _state.update { it.copy(messageHits = emptyList(), channelHits = emptyList(), searching = false) }
            return
        }
        _state.update { it.copy(searching = true) }
        searchJob = viewModelScope.launch {
            // Debounce: if another keystroke cancels this job during the 350 ms delay, no request
            // is sent.
            delay(350)
            // The channel search runs concurrently with the message search. A failed message
            // search counts as no hits.
            val channelsJob = async { searchChannels(needle) }
            val messages = runCatching { app.api.searchMessages(needle) }.getOrDefault(emptyList())
            val channels = channelsJob.await()
            _state.update {
                // Results are dropped if the query changed while the requests were running, so a
                // slow answer cannot overwrite newer text.
                if (it.query.trim() == needle) it.copy(messageHits = messages, channelHits = channels, searching = false)
                else it
            }
        }
    }

    internal suspend fun searchChannels(query: String): List<PublicChannelCard> {
        if (!ChannelsFeature.names1.value) return emptyList()
        // The minimum here is three characters, one more than setQuery requires. A two-character
        // query therefore searches messages only.
        if (publicSearchText(query).length < 3) return emptyList()
        val mine = _state.value.chats.mapTo(mutableSetOf()) { it.id }
        // Channels the user already belongs to, and those already in the chat list, are left out.
        // Failures give an empty list.
        return runCatching { app.api.searchPublicChannels(query) }
            .getOrDefault(emptyList())
            .filterNot { it.alreadyMember || it.id in mine }
    }

    fun loadStories() {
        viewModelScope.launch {
            // A failed request keeps the current stories.
            val fresh = runCatching { app.api.stories() }.getOrNull() ?: return@launch
            _state.update { it.copy(stories = withViewedHere(fresh, it.myId)) }
        }
    }

    fun loadBirthdays() {
        viewModelScope.launch {
            val today = runCatching { app.api.birthdays() }.getOrNull() ?: return@launch
            // Only birthdays whose inDays is 0 are kept.
            _state.update { it.copy(birthdays = today.filter { b -> b.inDays == 0 }) }
        }
    }

    internal fun markViewed(storyId: String) {
        viewedHere.add(storyId)
        _state.update { it.copy(stories = withViewedHere(it.stories, it.myId)) }
    }

    /**
     * Groups with no locally viewed story are returned unchanged, so the server's hasUnviewed
     * stands. Otherwise hasUnviewed is recomputed, and the user's own group never counts as
     * unviewed. Example: another user's group holds A (viewed) and B (not viewed), and B is in
     * viewedHere; both become viewed and hasUnviewed becomes false.
     */
    private fun withViewedHere(groups: List<StoryGroup>, myId: String?): List<StoryGroup> =
        groups.map { group ->
            if (group.stories.none { it.id in viewedHere }) return@map group
            val updated = group.stories.map {
                if (it.id in viewedHere) it.copy(viewed = true) else it
            }
            group.copy(
                stories = updated,
                hasUnviewed = group.user.id != myId && updated.any { !it.viewed },
            )
        }

    fun refresh() {
        viewModelScope.launch { reloadChats() }
    }

    fun upsert(chat: Chat) {
        // Only new chats are added. A chat that is already listed is not replaced, even if the
        // argument holds newer data.
        if (_state.value.chats.any { it.id == chat.id }) return
        val updated = _state.updateAndGet { it.copy(chats = sorted(it.chats + chat, it.myId)) }.chats
        viewModelScope.launch { app.cache.saveChats(updated) }
    }

    private suspend fun reloadChats() {
        // The bots refresh is launched alongside and not awaited; its outcome does not affect this
        // load.
        viewModelScope.launch { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }
        try {
            val chats = app.api.chats()
            NotHuman.noteChats(chats)
            // A successful load replaces the whole list and clears any error before the list is
            // passed to pins and the cache.
            _state.update { it.copy(chats = sorted(chats, it.myId), loading = false, error = null, hasLoaded = true) }
            app.pins.remember(chats)
            app.cache.saveChats(chats)
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    hasLoaded = false,
                    loading = false,
                    error = if (it.chats.isEmpty()) e.explain(app.appContext, R.string.error_load) else null,
                )
            }
        }
    }

    /**
     * loadStories and loadBirthdays only launch work, so this suspends until the chats are
     * reloaded and no longer.
     */
    suspend fun reloadAll() {
        loadStories()
        loadBirthdays()
        reloadChats()
    }

    fun openPersonalChat(userId: String, then: (String) -> Unit) {
        viewModelScope.launch {
            val chat = runCatching { app.api.personalChat(userId) }.getOrNull()
            // On failure a notice is shown and then is never called. On success the chat is added,
            // if absent, before the caller gets its id.
            if (chat == null) {
                notice(R.string.error_load)
                return@launch
            }
            upsert(chat)
            then(chat.id)
        }
    }

    private fun listenToSocket() {
        viewModelScope.launch {
            app.socket.events.collect(ChatListSocketCollector(this@ChatListViewModel))
        }
    }

    /**
     * Replaces the last message of one chat with transform's result. Chats with no messages are
     * unchanged, and the list is not re-sorted.
     */
    internal fun updateLast(chatId: String, transform: (Message) -> Message) {
        _state.update { state ->
            state.copy(chats = state.chats.map { chat ->
                if (chat.id != chatId) chat
                else chat.messages.lastOrNull()?.let { chat.copy(messages = chat.messages.dropLast(1) + transform(it)) }
                    ?: chat
            })
        }
    }

    internal fun onTyping(chatId: String, userId: String, isTyping: Boolean) {
        // The user's own typing reports are ignored.
        if (userId == _state.value.myId) return
        val key = "$chatId|$userId"
        // Any running timer for this pair is cancelled first, so each new report restarts the
        // three-second window.
        typingJobs.remove(key)?.cancel()
        if (!isTyping) {
            setTyping(chatId, userId, false)
            return
        }
        setTyping(chatId, userId, true)
        // Clears the indicator when no further typing update arrives in time.
        typingJobs[key] = viewModelScope.launch {
            delay(3_000)
            setTyping(chatId, userId, false)
            typingJobs.remove(key)
        }
    }

    private fun setTyping(chatId: String, userId: String, active: Boolean) {
        // The map and set are copied, so the previous state object is never changed. A chat whose
        // set becomes empty loses its key, which means the map never keeps empty sets.
        _state.update { state ->
            val map = state.typingUsers.toMutableMap()
            val users = (map[chatId] ?: emptySet()).toMutableSet()
            if (active) users.add(userId) else users.remove(userId)
            if (users.isEmpty()) map.remove(chatId) else map[chatId] = users
            state.copy(typingUsers = map)
        }
    }

    internal fun onNewMessage(message: Message) {
        if (message.isComment) return
        val chats = _state.value.chats
        // A message for a chat that is not loaded triggers a full reload instead of a local
        // insert.
        if (chats.isEmpty() || chats.none { it.id == message.chatId }) {
            refresh()
            return
        }
        // A message from a user ends their typing indicator, so their timer is cancelled here.
        typingJobs.remove("${message.chatId}|${message.senderId}")?.cancel()
        _state.update { state ->
            state.copy(
                chats = sorted(state.chats.map { chat ->
                    if (chat.id != message.chatId) chat
                    else chat.copy(
                        messages = listOf(message),
                        unreadCount = if (message.senderId != state.myId && chat.id != openChatId) chat.unreadCount + 1 else chat.unreadCount,
                    )
                }, state.myId),
                typingUsers = state.typingUsers.toMutableMap().also { map ->
                    map[message.chatId]?.minus(message.senderId)?.let {
                        if (it.isEmpty()) map.remove(message.chatId) else map[message.chatId] = it
                    }
                },
            )
        }
        // The banner is built from the state after the update, so it sees the chat's new fields.
        val snapshot = _state.value
        snapshot.chats.firstOrNull { it.id == message.chatId }
            ?.let { showBanner(message, it, snapshot.myId) }
    }

    private fun showBanner(message: Message, chat: Chat, myId: String?) {
        val context = app.appContext
        val alert = inAppAlert(
            settings = app.notificationSettings.cached(),
            kind = NotificationKindId.ofChatType(chat.type),
            uiVisible = app.uiVisible.value,
            mine = message.senderId == myId,
            chatOpen = chat.id == openChatId,
            favorites = chat.type == "favorites",
            muted = chat.isMuted(myId.orEmpty()),
            doNotDisturb = doNotDisturbOn(context),
        )
        // A silent result plays no sound and shows no banner. Otherwise the sound plays whether or
        // not a banner follows.
        if (alert.silent) return
        alert.sound?.let { NotificationSounds.play(context, it) }
        if (alert.banner || alert.vibrate) {
            val resources = context.resources
            val personal = chat.type == "personal"
            val senderName = message.sender?.displayName?.takeIf { it.isNotBlank() }
            val body = if (alert.preview) preview(message, resources)
            else resources.getString(R.string.in_app_new_message)
            // For personal chats with a non-blank sender name, the title is that name; otherwise
            // rowTitle supplies it.
            val title = if (personal && senderName != null) senderName else rowTitle(chat, myId.orEmpty(), resources)
            // Group previews are prefixed with the sender. For example, sender "Ann" with preview
            // "hi" gives "Ann: hi". Without a preview the text is the generic in-app string.
            val text = if (chat.type == "group" && senderName != null && alert.preview)
                "$senderName: $body" else body
            val avatar = if (personal) message.sender?.avatar else chat.avatarUrl(myId.orEmpty())
            InAppBanners.show(InAppItem(
                chatId = chat.id,
                title = title,
                text = text,
                avatarId = if (personal) message.senderId else chat.id,
                avatarPath = avatar,
                vibrate = alert.vibrate,
                banner = alert.banner,
            ))
        }
    }

    internal fun onPresence(userId: String, isOnline: Boolean) {
        // Online reports for NotHuman users are dropped, but offline reports still apply. The user
        // is updated in every chat where they are a member.
        if (isOnline && NotHuman.isNotHuman(userId)) return
        _state.update { state ->
            state.copy(chats = state.chats.map { chat ->
                chat.copy(members = chat.members.map { m ->
                    if (m.userId != userId) m else m.copy(user = m.user.copy(isOnline = isOnline))
                })
            })
        }
    }

    fun togglePin(chatId: String) {
        // The pin flag returned by the server is applied; nothing changes before the answer
        // arrives.
        toggle(chatId, { app.api.togglePin(chatId) }, { member, value -> member.copy(isPinned = value) }, R.string.notice_pin_failed)
    }

    fun toggleArchive(chatId: String) {
        // Archiving also unpins the chat. Unarchiving keeps the pin flag as it is.
        toggle(chatId, { app.api.toggleArchive(chatId) }, { member, value ->
            member.copy(isArchived = value, isPinned = if (value) false else member.isPinned)
        }, R.string.notice_archive_failed)
    }

    fun setMute(chatId: String, seconds: Int) {
        val myId = _state.value.myId
        // The current member row is kept so the optimistic change can be rolled back.
        val previous = _state.value.chats.firstOrNull { it.id == chatId }?.members?.firstOrNull { it.userId == myId }
        // seconds 0 unmutes. A positive value mutes until now plus that many seconds, as an
        // ISO-8601 instant string; 3600 gives a time one hour ahead. A negative value mutes with
        // no end time.
        applyMute(chatId, seconds != 0, if (seconds > 0) Instant.now().plusSeconds(seconds.toLong()).toString() else null)
        viewModelScope.launch {
            val result = runCatching { app.api.setMute(chatId, seconds) }
            if (result.isSuccess) {
                val state = result.getOrThrow()
                // The server's answer replaces the optimistic values.
                applyMute(chatId, state.isMuted, state.mutedUntil)
            } else {
                applyMute(chatId, previous?.isMuted == true, previous?.mutedUntil)
                notice(R.string.notice_mute_failed)
            }
        }
    }

    /**
     * Only the current user's member row is changed, and the list is not re-sorted.
     */
    internal fun applyMute(chatId: String, isMuted: Boolean, mutedUntil: String?) {
        _state.update { state ->
            state.copy(chats = state.chats.map { chat ->
                if (chat.id != chatId) chat
                else chat.copy(members = chat.members.map { m ->
                    if (m.userId == state.myId) m.copy(isMuted = isMuted, mutedUntil = mutedUntil) else m
                })
            })
        }
    }

    private fun toggle(
        chatId: String,
        request: suspend () -> Boolean,
        apply: (ChatMember, Boolean) -> ChatMember,
        failureRes: Int,
    ) {
        viewModelScope.launch {
            // request returns the new flag value. Any exception becomes null and shows failureRes.
            val value = runCatching { request() }.getOrNull()
            if (value == null) {
                notice(failureRes)
                return@launch
            }
            // The list is re-sorted after the flag is applied to the current user's row.
            _state.update { state ->
                state.copy(chats = sorted(state.chats.map { chat ->
                    if (chat.id != chatId) chat
                    else chat.copy(members = chat.members.map { m ->
                        if (m.userId == state.myId) apply(m, value) else m
                    })
                }, state.myId))
            }
        }
    }

    fun deleteChat(chatId: String) {
        viewModelScope.launch {
            // The chat is removed locally only after the server accepts leaveChat. On failure the
            // chat stays and a notice is shown.
            val deleted = runCatching { app.api.leaveChat(chatId) }.isSuccess
            if (!deleted) {
                notice(R.string.notice_delete_failed)
                return@launch
            }
            // The remaining list is read back from updateAndGet, so the cache stores exactly what
            // the state holds.
            val remaining = _state.updateAndGet { it.copy(chats = it.chats.filterNot { c -> c.id == chatId }) }.chats
            // Local cleanup is best effort; failures are ignored.
            runCatching { app.folders.forget(chatId) }
            runCatching { app.drafts.clear(chatId) }
            runCatching { app.cache.saveChats(remaining) }
        }
    }

    /**
     * The resource id is resolved through the application context.
     */
    internal fun notice(res: Int) = Notices.show(app.appContext.getString(res))

    /**
     * Delegates to sortedChats, which also receives myId.
     */
    internal fun sorted(chats: List<Chat>, myId: String?) = sortedChats(chats, myId)
}

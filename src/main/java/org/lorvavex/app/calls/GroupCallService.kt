/*
 * Runs one group call at a time: it turns socket signalling events into peer links through media
 * and publishes call state, participants and screen sharers as flows for the UI. A call goes from
 * Idle to Joining (permission check, socket wait, join request), then to Active when the first
 * participant list for its chat arrives, or to Refused on failure. leave always ends in Idle.
 * Every async step captures generation and drops its result once newCall, refuse or finish has
 * bumped it. attach must run before events flow in, and join calls it itself.
 */
package org.lorvavex.app.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import org.lorvavex.app.R
import org.lorvavex.app.data.SocketClient
import org.lorvavex.app.data.TokenStore
import org.lorvavex.app.design.CallQualitySettings
import org.webrtc.PeerConnection

/**
 * The collectors started in attach live as long as scope, because nothing here cancels them.
 */
class GroupCallService(
    private val context: Context,
    internal val socket: SocketClient,
    private val tokens: TokenStore,
    private val scope: CoroutineScope,
    val media: GroupCallMedia,
) {
    /**
     * Its receiveCapHeight goes to peers through askQuality, and a later change is re-sent to
     * every current peer by the collector in attach.
     */
    private val quality = CallQualitySettings.of(context)

    // id своего пользователя
    @Volatile internal var myId: String? = null

    /**
     * Set to Joining in join and to Active on the first Participants event for our chat, and set
     * to Refused or Idle by refuse and finish; inCall counts only Joining and Active.
     */
    internal val _state = MutableStateFlow<GroupCallState>(GroupCallState.Idle)
    val state: StateFlow<GroupCallState> = _state.asStateFlow()

    /**
     * Never holds our own id, because addParticipant skips myId, so the notification count adds
     * one for ourselves.
     */
    internal val _participants = MutableStateFlow<List<GroupParticipant>>(emptyList())
    val participants: StateFlow<List<GroupParticipant>> = _participants.asStateFlow()

    // собеседники, приостановившие видео
    private val _weakLinks = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Holds the ids of peers whose last VideoState said paused; a peer leaves the set on an
     * unpaused event or when dropped.
     */
    val weakLinks: StateFlow<Set<String>> = _weakLinks.asStateFlow()

    private val _screenSharers = MutableStateFlow<Set<String>>(emptySet())
    val screenSharers: StateFlow<Set<String>> = _screenSharers.asStateFlow()

    /**
     * Maps chat id to participant ids for any chat reported by Active events, in every state
     * including Idle, and is never cleared here.
     */
    private val _activeCalls = MutableStateFlow<Map<String, List<String>>>(emptyMap())
    val activeCalls: StateFlow<Map<String, List<String>>> = _activeCalls.asStateFlow()

    private val _minimized = MutableStateFlow(false)
    val minimized: StateFlow<Boolean> = _minimized.asStateFlow()

    /**
     * The last chat asked about by refreshStatus; onSocket asks for it again on every reconnect,
     * in a call or not.
     */
    private var statusChat: String? = null

    // звонок упал, но мы пытаемся вернуться.
    internal val _rejoining = MutableStateFlow(false)
    /**
     * True from a mid-call socket drop until a participant list returns, the rejoin timer finds no
     * peers, or the call ends.
     */
    val rejoining: StateFlow<Boolean> = _rejoining.asStateFlow()

    // не null — экрану нужно запросить разрешения (true — вместе с камерой).
    private val _permissionRequest = MutableStateFlow<Boolean?>(null)
    /**
     * join sets this when media lacks permissions; onPermissionsResult clears it and then goes on
     * with the same Joining call or refuses it.
     */
    val permissionRequest: StateFlow<Boolean?> = _permissionRequest.asStateFlow()

    /**
     * Carries string resource ids. tryEmit never suspends, there are four spare slots and the
     * oldest is dropped on overflow, and with no replay a notice sent while nobody collects is
     * lost.
     */
    private val _notices = MutableSharedFlow<Int>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val notices: SharedFlow<Int> = _notices.asSharedFlow()

    // занят ли пользователь личным звонком
    var personalCallBusy: () -> Boolean = { false }

    /**
     * Makes attach idempotent, so the collectors and media callbacks are installed once.
     */
    private var attached = false
    /**
     * True once groupCallJoin has gone out for this attempt; leave passes it to shouldSendLeave.
     */
    private var joined = false
    /**
     * Set when the socket drops during a call, so the next connect rejoins instead of only
     * clearing rejoining.
     */
    private var socketLost = false

    // номер попытки звонка: результаты прежних попыток отбрасываются.
    internal var generation = 0

    /**
     * onMain posts blocks from other threads to the main looper through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Refuses the call if no participant list arrives within PARTICIPANTS_MS.
     */
    private var waitJob: Job? = null
    /**
     * Refuses the call if the socket stays down for NO_SOCKET_MS.
     */
    private var socketJob: Job? = null
    /**
     * Holds one pending reconnect per peer id; an entry blocks a second retry for that peer until
     * it fires or is cancelled.
     */
    private val retries = mutableMapOf<String, Job>()


    fun attach() {
        if (attached) return
        attached = true
        scope.launch(Dispatchers.Main.immediate) { socket.groupCallEvents.collect(::onEvent) }
        scope.launch(Dispatchers.Main.immediate) {
            // drop(1) skips the value the StateFlow replays on subscribe, so onSocket sees only
            // real changes.
            socket.connected.drop(1).collect(::onSocket)
        }
        // Launched without a dispatcher, so it may run off the main thread, which is why myId is
        // volatile; myId stays null until the first emission.
        scope.launch { tokens.userId.collect { myId = it } }
        scope.launch(Dispatchers.Main.immediate) {
            media.links.collect(::onLinks)
        }
        scope.launch(Dispatchers.Main.immediate) {
            // drop(1) again skips the replayed setting; a new setting is sent to every peer, but
            // only while the call is Active.
            quality.state.drop(1).collect {
                val chatId = (_state.value as? GroupCallState.Active)?.chatId ?: return@collect
                for (peerId in media.peerIds.value) askQuality(chatId, peerId)
            }
        }
        // The callbacks read the state when they fire, so a candidate or screen flag produced with
        // no chat in the state is dropped.
        media.onCandidate = { peerId, json ->
            getChatId(_state.value)?.let { socket.groupIceCandidate(it, peerId, json) }
        }
        media.onScreen = { on -> getChatId(_state.value)?.let { socket.groupCallScreen(it, on) } }
    }

    /**
     * The chat is stored even when offline, so onSocket can send the request once the socket comes
     * up.
     */
    fun refreshStatus(chatId: String) = onMain {
        statusChat = chatId
        if (socket.connected.value) socket.groupCallStatus(chatId)
    }

    fun join(chatId: String, chatName: String, video: Boolean, isGroup: Boolean = true) = onMain {
        // A rejected join shows the personal-call busy notice only when we are not already in a
        // group call; otherwise it is silent.
        if (!GroupCallRules.canJoin(inCall(), personalCallBusy())) {
            if (!inCall()) _notices.tryEmit(R.string.groupcall_busy_personal)
            return@onMain
        }
        attach()
        // newCall cancels old timers and bumps generation before Joining is set, so coroutines of
        // the previous attempt see a mismatch and stop.
        generation = newCall()
        _state.value = GroupCallState.Joining(chatId, chatName, video)
        _minimized.value = false
        // Joining is set first because refuse takes the chat id from the state.
        if (!isGroup) {
            refuse(R.string.groupcall_not_a_group); return@onMain
        }

        // Either goes on at once or leaves the call in Joining until the screen reports back.
        if (media.hasPermissions(video)) proceed(generation) else _permissionRequest.value = video
    }

    fun onPermissionsResult() = onMain {
        // Ignores a result nobody asked for, such as a second callback after the request was
        // handled.
        if (_permissionRequest.value == null) return@onMain
        _permissionRequest.value = null
        val chosen = _state.value as? GroupCallState.Joining ?: return@onMain
        if (media.hasPermissions(chosen.video)) proceed(generation) else refuse(R.string.groupcall_no_permission)
    }

    fun leave() = onMain {
        val state = _state.value
        // Idle does nothing, but Refused still runs finish, which returns the state to Idle.
        if (state is GroupCallState.Idle) return@onMain
        if (GroupCallRules.shouldSendLeave(joined, getChatId(state))) {
            socket.groupCallLeave(getChatId(state)!!)
        }
        finish()
    }

    /**
     * Minimizing needs a live call, while expand works in any state except Idle, Refused included.
     */
    fun minimize() = onMain { if (inCall()) _minimized.value = true }
    fun expand() = onMain { if (_state.value !is GroupCallState.Idle) _minimized.value = false }
    /**
     * These controls go straight to media without any state checks here.
     */
    fun toggleMicrophone() = media.toggleMute()
    fun toggleSpeaker() = media.audio.toggleSpeaker()
    fun toggleCamera() = media.toggleCamera()
    fun switchCamera() = media.switchCamera()
    fun toggleScreenShare() = media.requestScreenShare()

    fun inCall(): Boolean =
        _state.value.let { it is GroupCallState.Joining || it is GroupCallState.Active }

    /**
     * Lets outside code show the same busy notice that join uses.
     */
    fun reportBusy() {
        _notices.tryEmit(R.string.groupcall_busy_personal)
    }

    private fun proceed(generation: Int) {
        val state = _state.value as? GroupCallState.Joining ?: return
        // Media starts before the socket is known to be up; if the wait fails, refuse releases it
        // again.
        media.begin(state.video)
        scope.launch(Dispatchers.Main.immediate) {
            // A failed wait refuses only if no newer attempt or leave has bumped generation
            // meanwhile.
            if (!awaitSocket()) {
                if (generation == this@GroupCallService.generation) {
                    refuse(R.string.groupcall_no_server)
                }
                return@launch
            }
            // Checked again after a successful wait, because the user may have left during a wait
            // of up to SOCKET_WAIT_MS.
            if (generation != this@GroupCallService.generation) return@launch
            socket.groupCallJoin(state.chatId, state.video)
            // Set right after the request is sent, so a leave from now on notifies the server.
            joined = true
            CallForegroundService.startGroup(context, state.chatName, state.video)
            // Example: join is sent at t=0 and no Participants arrives by t=8 s, so the call is
            // refused with the no-server string.
            awaitParticipants(generation)
        }
    }

    private fun awaitParticipants(generation: Int) {
        // Cancelling first keeps at most one participant timer running.
        waitJob?.cancel()
        waitJob = scope.launch(Dispatchers.Main.immediate) {
            delay(PARTICIPANTS_MS)
            // Only a call still in Joining is refused, since onParticipants makes it Active and
            // also cancels this job.
            if (generation == this@GroupCallService.generation && _state.value is GroupCallState.Joining) {
                refuse(R.string.groupcall_no_server)
            }
        }
    }

    /**
     * Each branch filters by chat, and peer signals also pass through knows, so events from other
     * calls are ignored.
     */
    internal fun onEvent(event: GroupCallEvent) {
        // свои же события пропускаем
        if (GroupCallRules.isFromSelf(event.from, myId)) return

        when (event) {
            is GroupCallEvent.Active -> onActive(event)

            is GroupCallEvent.Participants -> onParticipants(event)

            is GroupCallEvent.UserJoined -> {
                // A newcomer is only listed here; offers from this side come from onParticipants
                // and the retries. Our screen share is announced again for the newcomer.
                if (ours(event.chatId)) {
                    addParticipant(event.user)
                    reannounceScreen()
                }
            }

            is GroupCallEvent.UserLeft -> {
                if (ours(event.chatId)) dropParticipant(event.userId)
            }

            is GroupCallEvent.Offer -> onOffer(event)

            is GroupCallEvent.Answer -> if (knows(event.chatId, event.from)) {
                // generation is captured before the suspending call, so a late rejection from a
                // finished call is not logged.
                val generation = generation
                scope.launch(Dispatchers.Main.immediate) {
                    val accepted = media.acceptAnswer(event.from, event.answer)
                    if (!accepted && generation == this@GroupCallService.generation) {
                        Log.w(TAG, "ответ от ${event.from} отвергнут")
                    }
                }
            }

            is GroupCallEvent.Candidate -> if (knows(event.chatId, event.from)) {
                media.addRemoteCandidate(event.from, event.candidate)
            }

            is GroupCallEvent.Renegotiate -> onRenegotiate(event)

            is GroupCallEvent.RenegotiateAnswer -> if (knows(event.chatId, event.from)) {
                val generation = generation
                scope.launch(Dispatchers.Main.immediate) {
                    val accepted = media.acceptAnswer(event.from, event.answer)
                    if (!accepted && generation == this@GroupCallService.generation) {
                        Log.w(TAG, "ответ на пересогласование отвергнут")
                    }
                }
            }

            is GroupCallEvent.Quality -> if (knows(event.chatId, event.from)) {
                // Passes the maxHeight this peer asked for to media for that peer.
                media.setAskedHeight(event.from, event.maxHeight)
            }

            is GroupCallEvent.VideoState -> if (knows(event.chatId, event.from)) {
                // Example: with {a}, a paused event from b gives {a, b}, and then an unpaused
                // event from a gives {b}.
                _weakLinks.value = if (event.paused) _weakLinks.value + event.from
                    else _weakLinks.value - event.from
            }

            is GroupCallEvent.Screen -> if (knows(event.chatId, event.from)) {
                _screenSharers.value = ScreenShareRules.nextSharers(_screenSharers.value, event.from, event.on)
            }

            // NoAccess carries no chat id and counts only while Joining; during Active it is
            // ignored.
            GroupCallEvent.NoAccess -> if (_state.value is GroupCallState.Joining) {
                refuse(R.string.groupcall_no_access)
            }

            is GroupCallEvent.Full -> onFull(event)
        }
    }

    private fun onActive(event: GroupCallEvent.Active) {
        _activeCalls.value = GroupCallRules.applyActive(
            _activeCalls.value, event.chatId, event.participants,
        )
    }

    private fun onParticipants(event: GroupCallEvent.Participants) {
        // Every list for our chat also ends a rejoin, because rejoin sends groupCallJoin again and
        // waits for this event.
        if (!ours(event.chatId)) return
        waitJob?.cancel()
        _rejoining.value = false
        (_state.value as? GroupCallState.Joining)?.let {
            // Only the first list turns Joining into Active and records the start time; later
            // lists keep that Active state.
            _state.value = GroupCallState.Active(it.chatId, it.chatName, it.video, System.currentTimeMillis())
        }

        val generation = generation
        val targets = GroupCallRules.offerTargets(event.participants, myId)
        // Peers are listed before any connection work, so knows already accepts their early
        // answers and candidates.
        targets.forEach(::addParticipant)
        reannounceScreen()
        // Offers go out one peer at a time, and each connect suspends, so generation and chat are
        // checked again for every peer.
        scope.launch(Dispatchers.Main.immediate) {
            for (person in targets) {
                val offer = media.connect(person.userId, initiator = true)
                if (generation != this@GroupCallService.generation) return@launch
                val chatId = getChatId(_state.value) ?: return@launch
                // A peer whose offer failed gets no quality request and is skipped.
                if (offer == null) continue
                socket.groupCallOffer(chatId, person.userId, offer)
                askQuality(chatId, person.userId)
            }
        }
    }

    private fun onOffer(event: GroupCallEvent.Offer) {
        // Offers are accepted while Joining too, since inCall covers both states.
        if (!ours(event.chatId) || !inCall()) return
        val generation = generation
        scope.launch(Dispatchers.Main.immediate) {
            // The link is created as non-initiator first and the offer applied after; generation
            // is checked after each step.
            media.connect(event.from, initiator = false)
            if (generation != this@GroupCallService.generation) return@launch
            val answer = media.answerOffer(event.from, event.offer)
            if (generation != this@GroupCallService.generation) return@launch
            val chatId = getChatId(_state.value) ?: return@launch
            if (answer == null) {
                Log.w(TAG, "не удалось ответить ${event.from}")
            } else {
                socket.groupCallAnswer(chatId, event.from, answer)
                askQuality(chatId, event.from)
            }
        }
    }

    private fun onRenegotiate(event: GroupCallEvent.Renegotiate) {
        // Only known peers may renegotiate, and a null answer sends nothing back.
        if (!knows(event.chatId, event.from)) return
        val generation = generation
        scope.launch(Dispatchers.Main.immediate) {
            val answer = media.renegotiate(event.from, event.offer)
            if (generation != this@GroupCallService.generation) return@launch
            if (answer != null) {
                val chatId = getChatId(_state.value) ?: return@launch
                socket.groupCallRenegotiateAnswer(chatId, event.from, answer)
            }
        }
    }

    private fun onFull(event: GroupCallEvent.Full) {
        if (!ours(event.chatId)) return
        refuse(GroupCallRules.fullReason(event.video))
    }

    internal fun askQuality(chatId: String, peerId: String) {
        // Reads the receive cap from the current setting each time it is called.
        socket.groupCallQuality(chatId, peerId, quality.state.value.receiveCapHeight)
    }

    internal fun onSocket(up: Boolean) {
        // Status is asked again on every reconnect, in a call or not.
        if (up) statusChat?.let { socket.groupCallStatus(it) }
        if (!inCall()) {
            // Outside a call a stale socketLost is cleared, so a later call does not rejoin on its
            // first reconnect.
            socketLost = false
            return
        }
        if (!up) {
            socketLost = true
            _rejoining.value = true
            val generation = generation
            socketJob?.cancel()
            // Example: the socket drops at t=0, and if it is still down at t=30 s in the same
            // call, the call is refused; a reconnect before then cancels this timer.
            socketJob = scope.launch(Dispatchers.Main.immediate) {
                delay(NO_SOCKET_MS)
                if (generation == this@GroupCallService.generation && inCall() && !socket.connected.value) {
                    refuse(R.string.groupcall_no_server)
                }
            }
            return
        }

        // Any reconnect stops the drop timer, whether a rejoin follows or not.
        socketJob?.cancel()
        if (!GroupCallRules.shouldRejoin(up, socketLost, inCall())) {
            _rejoining.value = false
            return
        }
        // Cleared before rejoin, so a second up event with no drop in between does not rejoin
        // twice.
        socketLost = false
        rejoin()
    }

    private fun rejoin() {
        val state = _state.value
        val chatId = getChatId(state) ?: return
        Log.i(TAG, "сокет вернулся — перезахожу в групповой звонок")
        _rejoining.value = true
        // All links and lists are torn down first; a fresh Participants event for our chat then
        // reconnects everyone through onParticipants.
        media.dropAllPeers()
        _participants.value = emptyList()
        _weakLinks.value = emptySet()
        _screenSharers.value = emptySet()
        retries.values.forEach(Job::cancel)
        retries.clear()
        // generation is not bumped here, so the timers and signals of the current call stay valid.
        socket.groupCallJoin(chatId, getVideo(state))
        joined = true

        val generation = generation
        scope.launch(Dispatchers.Main.immediate) {
            delay(PARTICIPANTS_MS)
            if (generation != this@GroupCallService.generation || !inCall()) return@launch
            // If no peer has come back after PARTICIPANTS_MS, rejoining is cleared anyway and the
            // call stays up.
            if (media.peerIds.value.isEmpty()) {
                _rejoining.value = false
            }
        }
    }

    internal fun onLinks(links: Map<String, PeerConnection.PeerConnectionState>) {
        if (!inCall()) return
        for ((peerId, state) in links) {
            // Only FAILED links get a retry, with at most one pending per peer.
            if (state != PeerConnection.PeerConnectionState.FAILED || peerId in retries) continue
            val generation = generation
            retries[peerId] = scope.launch(Dispatchers.Main.immediate) {
                // Example: a link fails at t=0, and at t=3 s a fresh initiator offer goes out if
                // the same call is still running.
                delay(RETRY_MS)
                // Removed before the checks, so a later failure of the same peer can schedule a
                // new retry.
                retries.remove(peerId)
                if (generation != this@GroupCallService.generation || !inCall()) return@launch
                val offer = media.connect(peerId, initiator = true)
                if (generation != this@GroupCallService.generation) return@launch
                val chatId = getChatId(_state.value) ?: return@launch
                if (offer != null) socket.groupCallOffer(chatId, peerId, offer)
            }
        }
    }

    private fun addParticipant(person: GroupParticipant) {
        // Our own id never enters the list, even when an event includes it.
        if (person.userId == myId) return
        _participants.value = GroupCallRules.withParticipant(_participants.value, person)
        updateNotification()
    }

    private fun reannounceScreen() {
        // Sends only while our screen share is on, so newcomers and fresh participant lists learn
        // about it.
        if (!media.screenOn.value) return
        val chatId = getChatId(_state.value) ?: return
        socket.groupCallScreen(chatId, true)
    }

    private fun dropParticipant(userId: String) {
        // The link and any pending retry are closed before every trace of the id is removed from
        // the flows.
        media.drop(userId)
        retries.remove(userId)?.cancel()
        _participants.value = _participants.value.filterNot { it.userId == userId }
        _weakLinks.value = _weakLinks.value - userId
        _screenSharers.value = _screenSharers.value - userId
        updateNotification()
    }

    private fun updateNotification() {
        // Only Active calls update the ongoing notification; for example, two listed peers give a
        // count of 3.
        val state = _state.value as? GroupCallState.Active ?: return
        // +1 — мы сами, нас в списке нет.
        CallNotifications.updateOngoingGroup(
            context, state.chatName, state.video,
            _participants.value.size + 1,
        )
    }

    /**
     * reason is a string resource id. With no chat id in the state nothing happens, so refuse from
     * Idle has no effect.
     */
    internal fun refuse(reason: Int) {
        val state = _state.value
        val chatId = getChatId(state) ?: return
        val name = getChatName(state)
        // Bumped first, so every running coroutine of this call drops its result.
        generation++
        cancelJobs()
        joined = false
        socketLost = false
        media.release()
        CallForegroundService.stop(context)
        CallNotifications.cancelOngoingGroup(context)
        _participants.value = emptyList()
        _weakLinks.value = emptySet()
        _screenSharers.value = emptySet()
        _rejoining.value = false
        _minimized.value = false
        _permissionRequest.value = null
        // Refused keeps the chat id and name for the screen, and a later leave returns the state
        // to Idle.
        _state.value = GroupCallState.Refused(chatId, name, reason)
        Log.i(TAG, "групповой звонок не состоялся, причина — строка №$reason")
    }

    /**
     * Does the same teardown as refuse, but ends in Idle and needs no chat id.
     */
    private fun finish() {
        generation++
        cancelJobs()
        joined = false
        socketLost = false
        media.release()
        CallForegroundService.stop(context)
        CallNotifications.cancelOngoingGroup(context)
        _participants.value = emptyList()
        _weakLinks.value = emptySet()
        _screenSharers.value = emptySet()
        _rejoining.value = false
        _minimized.value = false
        _permissionRequest.value = null
        _state.value = GroupCallState.Idle
    }

    /**
     * Unlike refuse and finish, this does not release media or stop the foreground service.
     */
    private fun newCall(): Int {
        cancelJobs()
        generation++
        joined = false
        socketLost = false
        _participants.value = emptyList()
        _weakLinks.value = emptySet()
        _screenSharers.value = emptySet()
        _rejoining.value = false
        _permissionRequest.value = null
        return generation
    }

    /**
     * Cancels the three kinds of timers and leaves the collectors from attach running.
     */
    private fun cancelJobs() {
        waitJob?.cancel()
        socketJob?.cancel()
        retries.values.forEach(Job::cancel)
        retries.clear()
    }

    private fun ours(chatId: String): Boolean =
        GroupCallRules.acceptsSignal(chatId, getChatId(_state.value), inCall())

    // сигнал из нашего звонка от известного собеседника
    private fun knows(chatId: String, from: String): Boolean =
        ours(chatId) && (from in media.peerIds.value || _participants.value.any { it.userId == from })

    /**
     * When offline, it starts a connect with the stored token and then waits up to SOCKET_WAIT_MS
     * for connected to turn true; with no token it only waits.
     */
    private suspend fun awaitSocket(): Boolean {
        if (socket.connected.value) return true
        tokens.current()?.let(socket::connect)
        return withTimeoutOrNull(SOCKET_WAIT_MS) { socket.connected.first { it } } != null
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs inline and callers see the change at once; from any
        // other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    private companion object {
        const val TAG = "GroupCall"

        /**
         * The longest awaitSocket waits before a join is refused.
         */
        const val SOCKET_WAIT_MS = 10_000L

        /**
         * How long a call survives a socket drop before it is refused.
         */
        const val NO_SOCKET_MS = 30_000L

        /**
         * The delay before offering again to a peer whose link failed.
         */
        const val RETRY_MS = 3_000L

        /**
         * The wait for the first participant list, also used by rejoin before it clears rejoining.
         */
        const val PARTICIPANTS_MS = 8_000L
    }
}

/*
 * Runs the life of one person-to-person call as a state machine over CallState: Idle, then
 * Incoming or Outgoing, then Connecting, Active, Ended, and back to Idle. User actions and pushes
 * reach it through onMain, and socket events are collected on the main dispatcher, so the per-call
 * fields are handled on the main thread. CallMedia does the offer and answer work, and the
 * link-state flow drives restarts, recovery and the move to Active. Most launched jobs capture the
 * current generation and stop once it changes; newCall and finish bump it. finish is the only
 * exit: it reports the call, releases media, clears the fields and returns to Idle after a short
 * hold.
 */
package org.lorvavex.app.calls

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import org.lorvavex.app.R
import org.lorvavex.app.data.NotHuman
import org.lorvavex.app.data.SocketClient
import org.lorvavex.app.data.TokenStore
import org.webrtc.PeerConnection.IceConnectionState
import org.webrtc.PeerConnection.PeerConnectionState

/**
 * socket carries the signalling and its connection flag, tokens supply the session and the
 * signed-in user id, scope runs every job started here, and media owns the peer connection, audio
 * and stats.
 */
class CallService(
    internal val socket: SocketClient,
    internal val tokens: TokenStore,
    private val scope: CoroutineScope,
    val media: CallMedia,
) {
    /**
     * Durations are in milliseconds. ABANDONED_REPEATS, MAX_RESTARTS and MIN_REPORT_SECONDS are
     * counts or seconds. For example, the callee asks for a new path at EARLY_ASK_MS (2 s) and
     * again at CALLEE_ASK_MS (6 s). The whole connect phase is capped by CONNECT_MS, 25 s after
     * the offer and answer are exchanged.
     */
    private companion object {
        const val ABANDONED_MS = 60_000L
        const val ABANDONED_REPEATS = 2
        const val CALLEE_ASK_MS = 6_000L
        const val CALLER_RESTART_MS = 7_000L
        const val CONFIRM_MS = 5_000L
        const val CONNECT_MS = 25_000L
        const val CROSS_CALL_MS = 10_000L
        const val DISCONNECT_GRACE_MS = 1_500L
        const val EARLY_ASK_MS = 2_000L
        const val HANGUP_LINGER_MS = 300L
        const val HOLD_MS = 1_500L
        const val INCOMING_MS = 60_000L
        const val LONG_HOLD_MS = 3_500L
        const val MAX_RESTARTS = 3
        const val MIN_REPORT_SECONDS = 3.0
        const val NO_ANSWER_MS = 45_000L
        const val OFFER_WAIT_MS = 20_000L
        const val PREPARE_MS = 20_000L
        const val RECOVERY_MS = 30_000L
        const val REQUEST_GAP_MS = 4_000L
        const val RESTART_GAP_MS = 3_000L
        const val SETUP_MS = 60_000L
        const val SOCKET_WAIT_MS = 10_000L
        const val TAG = "Calls"

        /**
         * reportCall flags a report as troubled when its outcome text, as produced by text(), is
         * not in this set. The first entry is the outcome used when the ending is null after a
         * local hang-up.
         */
        val NORMAL_ENDINGS = setOf(
            "положили трубку", "Звонок завершён", "Звонок отклонён",
            "Не отвечает", "Ответили на другом устройстве",
            "Отклонено на другом устройстве",
        )
    }

    /**
     * Writable only inside the module; the UI observes the read-only state below.
     */
    internal val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * Written by the user-id collector's coroutine and read on main in onCrossCall for the
     * tie-break, hence volatile. It is null while signed out.
     */
    @Volatile
    internal var myId: String? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Server id of the current call. An empty id from an event is always stored as null, so "no
     * id" has a single form.
     */
    private var callId: String? = null
    /**
     * Remote SDP offer waiting to be answered. A push-announced call has none until the socket
     * delivers the offer.
     */
    internal var pendingOffer: String? = null
    /**
     * Set once the user accepts. A late offer merged by mergeIncoming is then answered at once
     * instead of waiting.
     */
    private var answerRequested = false
    /**
     * Holds a single deadline at a time, whether setup, no-answer, incoming or offer-wait:
     * startTimer cancels the previous one.
     */
    private var timer: kotlinx.coroutines.Job? = null
    private var connectTimer: kotlinx.coroutines.Job? = null

    /**
     * True when this side sent the offer. It decides whether repair restarts ICE itself or asks
     * the peer to do it.
     */
    private var offerer = false
    /**
     * Set right after the offer is handed to signal, which may still be waiting for the socket.
     * Hang-up and remote-end handling use it to tell whether the peer can know of the call.
     */
    internal var offerSent = false
    /**
     * Offer and answer are both done. Connecting turns into Active only after this is set, and
     * exchangedAt feeds the cross-call echo window.
     */
    private var exchanged = false
    private var exchangedAt = 0L
    internal var callVideo = false
    /**
     * False only for a call announced by push until a socket notice confirms it; confirmFromServer
     * ends the call if that never happens.
     */
    internal var confirmed = true
    /**
     * Last call id reported through callReached, so each id is reported once.
     */
    private var reachedId: String? = null
    /**
     * Counts ICE restarts on the caller side and restart requests on the callee side. It is capped
     * at MAX_RESTARTS and cleared when the link comes up.
     */
    private var restarts = 0
    /**
     * Keeps a second caller-side restart from starting while one is still suspended in ensureRelay
     * or restartIce.
     */
    private var restartRunning = false
    private var lastRestartAt = 0L
    private var lastRestartRequestAt = 0L
    /**
     * Makes the "restarts exhausted" timeline note appear once per stretch without a link.
     */
    private var restartsExhaustedNoted = false
    /**
     * The 30 s deadline for an Active call whose link dropped. It is started once and cancelled by
     * onLinkUp.
     */
    private var recovery: kotlinx.coroutines.Job? = null
    /**
     * The 1.5 s grace timer for a DISCONNECTED link, so short flaps do not trigger repair.
     */
    private var lostDebounce: kotlinx.coroutines.Job? = null
    /**
     * Never reset, so the collectors started by attach live as long as the scope.
     */
    private var attached = false
    private var linkWatch: kotlinx.coroutines.Job? = null

    /**
     * Ids of the last 16 calls ended here. onIncoming drops late notices that carry one of them.
     */
    private val finished = ArrayDeque<String>()
    /**
     * The session is also read from media.onDescription, which may run off the main thread. It is
     * therefore volatile, and it is swapped and published under keyCheckLock.
     */
    @Volatile
    private var keyCheckSession: KeyCheckSession? = null
    private var keyCheckTimer: kotlinx.coroutines.Job? = null
    private val keyCheckLock = Any()
    private val _keyCheck = MutableStateFlow<KeyCheckState>(KeyCheckState.Hidden)
    val keyCheck: StateFlow<KeyCheckState> = _keyCheck.asStateFlow()
    /**
     * Only minimize sets it, and only during an ongoing non-incoming call; newCall clears it.
     */
    internal val _minimized = MutableStateFlow(false)
    val minimized: StateFlow<Boolean> = _minimized.asStateFlow()

    /**
     * Permission flow: askPermissions publishes a request, one UI consumer claims it with
     * claimPermissionRequest, and onPermissionsResult resumes or ends the call.
     */
    private val _permissionRequest = MutableStateFlow<CallPermissionRequest?>(null)
    val permissionRequest: StateFlow<CallPermissionRequest?> = _permissionRequest.asStateFlow()
    private var permissionClaimed = false

    /**
     * Optional hooks into the system call UI. Every use is null-safe, so the service works without
     * it.
     */
    var systemUi: SystemCallUi? = null

    val linkPath: StateFlow<CallLinkPath?> = media.linkPath

    internal val timeline = CallTimeline()
    private var attemptStartedAt = 0L
    private var connectedAt = 0L
    private var wasAnswered = false
    private var cameraAnnounced = false
    /**
     * Bumped by newCall and finish. A coroutine that captured an older value does nothing, which
     * keeps a finished call's jobs from touching the next one.
     */
    internal var generation = 0
    /**
     * The current prepare/offer/answer job. runAnswer cancels an earlier one before starting its
     * own.
     */
    private var work: kotlinx.coroutines.Job? = null
    /**
     * Set when an outgoing call is dropped locally after the offer went out but before ringing.
     * Late ringing or answered events from that user then trigger repeated callEnd signals.
     */
    private var abandoned: Abandoned? = null

    /**
     * Group-call hooks; the defaults report "not busy" and do nothing.
     */
    var groupCallBusy: () -> Boolean = { false }
    var onBusyByGroup: () -> Unit = {}
    var leaveGroupCall: () -> Unit = {}

    init {
        // systemRoute returns true only when systemUi exists and routeToSpeaker reports true.
        // Without systemUi it yields false.
        media.audio.systemRoute = { speaker -> systemUi?.routeToSpeaker(speaker) == true }
        media.audio.systemState = { systemUi?.audioRoute() }
        media.timeline = timeline
        // Each local or remote description is forwarded to the active key check session, if any,
        // and its new state is published.
        media.onDescription = { offerMode, sdp ->
            keyCheckSession?.let { session ->
                session.onDescription(offerMode, sdp)
                publishKeyCheck(session)
            }
        }
    }

    /**
     * Called from call and onIncomingPush as well, so repeated calls start nothing new. It starts
     * four collectors: call events, ICE candidates, the user id and socket reconnects.
     */
    fun attach() {
        if (attached) return
        attached = true
        // Events run on Dispatchers.Main.immediate, so handlers touch the call fields on the main
        // thread, like actions routed through onMain.
        scope.launch(Dispatchers.Main.immediate) {
            socket.callEvents.collect { event -> onEvent(event) }
        }
        // Remote candidates go to media as they arrive, whatever the call state. Filtering, if
        // any, happens inside media.
        scope.launch {
            socket.iceCandidates.collect { candidate ->
                media.addRemoteCandidate(candidate)
            }
        }
        scope.launch {
            // A signed-in id also becomes the account of the direct-connection rule cache.
            tokens.userId.collect { id -> if (id != null) AttachIdCollector(this@CallService).emit(id) else myId = null }
        }
        // drop(1) skips the value current at attach time. Only later transitions to online resend
        // the session, and offline values are ignored.
        scope.launch(Dispatchers.Main.immediate) {
            socket.connected.drop(1).collect { online ->
                if (!online) return@collect
                val session = tokens.current() ?: return@collect
                socket.sendSession(session, reportFailure = true)
            }
        }
    }

    /**
     * Camera, screen and quality events apply only to the current peer. A null or empty sender
     * counts as the current peer, as in isCurrentPeer.
     */
    internal fun onEvent(event: CallEvent) {
        when (event) {
            is CallEvent.Incoming -> onIncoming(event.peer, event.callId, event.offer, fromPush = false)
            is CallEvent.Ringing -> onRinging(event.targetUserId)
            is CallEvent.Answered -> onAnswered(event.from, event.answer)
            is CallEvent.Declined -> onRemoteEnd(event.from, event.callId, R.string.call_end_declined)
            is CallEvent.Ended -> onRemoteEnd(event.from, event.callId, R.string.call_end_finished)
            is CallEvent.Unavailable -> onUnavailable(event.targetUserId, event.reason)
            is CallEvent.NotReached -> onNotReached(event.targetUserId)
            is CallEvent.HandledElsewhere -> onHandledElsewhere(event.from, event.callId, event.answered)
            is CallEvent.Renegotiate -> onRenegotiate(event.from, event.offer)
            is CallEvent.RenegotiateAnswer -> onRenegotiateAnswer(event.from, event.answer)
            is CallEvent.RestartRequest -> onRestartRequest(event.from)
            is CallEvent.Camera -> if (isCurrentPeer(event.from)) media.setRemoteCamera(event.on)
            is CallEvent.Screen -> if (isCurrentPeer(event.from)) media.setRemoteScreen(event.on)
            is CallEvent.Quality -> if (isCurrentPeer(event.from)) {
                media.setAskedHeight(event.maxHeight)
            }

            is CallEvent.KeyCheck -> onKeyCheck(event)
        }
    }

    /**
     * Push path for an incoming call: there is no offer yet, so the call stays unconfirmed until a
     * socket notice arrives. A callType other than "video" means voice.
     */
    fun onIncomingPush(
        callId: String,
        callerId: String,
        callerName: String,
        callType: String,
        chatId: String?,
    ) {
        onMain {
            attach()
            val peer = CallPeer(
                userId = callerId,
                name = callerName,
                video = callType == "video",
                chatId = chatId,
            )
            // Only when the call was accepted as new or merged does the socket get connected, so
            // the offer and confirmation can arrive. A busy decline or a finished id skips it.
            if (onIncoming(peer, callId, offer = null, fromPush = true)) {
                scope.launch {
                    if (socket.connected.value) return@launch
                    val session = tokens.current() ?: return@launch
                    socket.connect(session)
                }
            }
        }
    }

    /**
     * Starts an outgoing call. It is ignored while any call is in progress, and a running group
     * call triggers onBusyByGroup instead.
     */
    fun call(peer: CallPeer) {
        onMain {
            if (inCall()) return@onMain
            if (groupCallBusy()) { onBusyByGroup(); return@onMain }
            attach()
            // newCall bumps the generation first, so the timer and jobs below belong to this call
            // only.
            val gen = newCall()
            offerer = true
            callVideo = peer.video
            attemptStartedAt = SystemClock.elapsedRealtime()
            timeline.note("исх ${kindName(peer.video)}")
            // A new call to the same user drops the abandoned rule, so its repeats cannot end this
            // fresh call.
            if (abandoned?.userId == peer.userId) abandoned = null
            _state.value = CallState.Outgoing(peer, ringing = false)
            timeline.note("набор на экране")
            // The 60 s setup deadline also covers the time spent in the permission prompt; it is
            // later replaced by the no-answer timer.
            startTimer(gen, SETUP_MS) {
                finish(R.string.call_end_start_failed, local = true)
            }
            // Without permissions the screen stays Outgoing, and onPermissionsResult resumes with
            // startOutgoing under the current generation.
            if (!media.hasPermissions(peer.video)) {
                askPermissions(CallPermissionRequest(video = peer.video, forAnswer = false))
                return@onMain
            }
            startOutgoing(peer, gen)
        }
    }

    /**
     * Only acts while Incoming. A running group call is left first, so both do not hold the audio.
     */
    fun answer() {
        onMain {
            val incoming = _state.value as? CallState.Incoming ?: return@onMain
            val peer = incoming.peer ?: return@onMain
            if (groupCallBusy()) leaveGroupCall()
            if (!media.hasPermissions(peer.video)) {
                askPermissions(CallPermissionRequest(video = peer.video, forAnswer = true))
                return@onMain
            }
            proceedAnswer(peer)
        }
    }

    /**
     * A ringing incoming call cannot be minimized; nor can anything outside a call.
     */
    fun minimize() {
        onMain {
            if (_state.value is CallState.Incoming) return@onMain
            if (!inCall()) return@onMain
            _minimized.value = true
        }
    }

    fun expand() {
        onMain { _minimized.value = false }
    }

    /**
     * Declines only a ringing incoming call, telling the peer before finishing locally.
     */
    fun decline() {
        onMain {
            val incoming = _state.value as? CallState.Incoming ?: return@onMain
            val peer = incoming.peer ?: return@onMain
            timeline.note("отклонил")
            signal { socket.callDecline(peer.userId) }
            finish(R.string.call_end_declined, local = true)
        }
    }

    /**
     * hungUp = true makes finish record no ending text, so the report shows the default hang-up
     * outcome.
     */
    fun hangUp() {
        onMain {
            when (val current = _state.value) {
                is CallState.Incoming -> {
                    timeline.note("отклонил")
                    signal { socket.callDecline(current.peer.userId) }
                    finish(R.string.call_end_declined, local = true)
                }

                is CallState.Outgoing -> {
                    timeline.note("положил трубку")
                    // Before the offer is sent the peer knows nothing of the call, so no end
                    // signal goes out.
                    if (offerSent) signal { socket.callEnd(current.peer.userId) }
                    finish(R.string.call_end_finished, local = true, hungUp = true)
                }

                is CallState.Connecting -> {
                    timeline.note("положил трубку")
                    signal { socket.callEnd(current.peer.userId) }
                    finish(R.string.call_end_finished, local = true, hungUp = true)
                }

                is CallState.Active -> {
                    timeline.note("положил трубку")
                    signal { socket.callEnd(current.peer.userId) }
                    finish(R.string.call_end_finished, local = true, hungUp = true)
                }

                else -> Unit
            }
        }
    }

    /**
     * A request that is already pending wins; a second one is dropped. Clearing the claim lets
     * exactly one UI consumer take the new request.
     */
    private fun askPermissions(request: CallPermissionRequest) {
        if (_permissionRequest.value != null) return
        permissionClaimed = false
        _permissionRequest.value = request
    }

    /**
     * Returns true once per published request, so only one screen shows the system dialog.
     */
    fun claimPermissionRequest(): Boolean {
        if (_permissionRequest.value == null || permissionClaimed) return false
        permissionClaimed = true
        return true
    }

    /**
     * Resumes whichever flow asked. If the call moved on meanwhile, for example the caller hung
     * up, the result is dropped.
     */
    fun onPermissionsResult() {
        onMain {
            val request = _permissionRequest.value ?: return@onMain
            _permissionRequest.value = null
            permissionClaimed = false
            val current = _state.value
            if (request.forAnswer) {
                if (current !is CallState.Incoming) return@onMain
                // Answering falls back to voice when only the microphone is granted. With neither,
                // the call is declined and the message is held for 3.5 s.
                if (media.hasPermissions(current.peer.video)) {
                    proceedAnswer(current.peer)
                } else if (media.hasPermissions(video = false)) {
                    proceedAnswer(current.peer.copy(video = false))
                } else {
                    timeline.note("нет разрешения")
                    signal { socket.callDecline(current.peer.userId) }
                    finish(R.string.call_end_mic_needed, local = true, holdMs = 3_500)
                }
            } else {
                if (current !is CallState.Outgoing) return@onMain
                // Outgoing calls do not fall back to voice; a missing grant ends the attempt with
                // a message that names the missing permission.
                if (media.hasPermissions(request.video)) {
                    startOutgoing(current.peer, generation)
                } else {
                    timeline.note("нет разрешения")
                    finish(
                        if (request.video) {
                            R.string.call_end_mic_camera_needed
                        } else {
                            R.string.call_end_mic_needed
                        },
                        local = true,
                        holdMs = 3_500,
                    )
                }
            }
        }
    }

    /**
     * Order: system UI, audio and the link watcher start at once; preparation, offer and sending
     * run in the work job. After each suspension the job rechecks the generation.
     */
    private fun startOutgoing(peer: CallPeer, gen: Int) {
        systemUi?.outgoing(peer)
        systemUi?.started(peer)
        media.audio.start(peer.video)
        watchLink(gen)
        work = scope.launch(Dispatchers.Main.immediate) {
            try {
                when (val prepared = media.prepare(peer.userId, peer.video, true, peer.video)) {
                    CallMedia.Prepared.NoRelay, CallMedia.Prepared.Failed -> {
                        // A call ended while media.prepare was suspended must not be finished a
                        // second time, hence the generation check.
                        if (gen != generation) return@launch
                        timeline.note(
                            if (prepared == CallMedia.Prepared.NoRelay) "нет соединения через сервер" else "нет связи с сервером",
                            trouble = true,
                        )
                        finish(endReasonFor(prepared, R.string.call_end_no_server), local = true)
                        return@launch
                    }
                    CallMedia.Prepared.Ready -> Unit
                }
                if (gen != generation) return@launch
                _state.value = CallState.Outgoing(peer, ringing = false)
                val sdp = media.createOffer()
                timeline.note("заявка ушла")
                // The key check starts before the offer goes out, which carries its commitment.
                val kc = if (keyCheckFor(peer)) KeyCheckSession.caller(CallKeyCheckDebug.flipFingerprint, CallKeyCheckDebug.wrongReveal) else null
                startKeyCheck(kc)
                // The key check value is attached only when both a session and an SDP exist;
                // otherwise the SDP, possibly null, goes out as it is.
                val offer = if (kc != null && sdp != null) CallKeyCheck.withKc(sdp, kc.offerKc()) else sdp
                signal { socket.callOffer(peer.userId, video = peer.video, chatId = peer.chatId, offer = offer) }
                offerSent = true
                // An answer may already have moved the state to Connecting during the suspensions
                // above. The 45 s no-answer timer then must not replace the connect logic.
                if (_state.value is CallState.Outgoing) {
                    startTimer(gen, NO_ANSWER_MS) {
                        finish(R.string.call_end_no_answer, local = true)
                    }
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (t: Throwable) {
                if (gen != generation) return@launch
                timeline.note("сбой устройства: ${t.message}", trouble = true)
                signal { socket.callEnd(peer.userId) }
                finish(R.string.call_end_start_failed, local = true)
            }
        }
    }

    /**
     * Ringing from anyone but the current outgoing peer, or with no outgoing call, only feeds the
     * abandoned-call repeat. A null target counts as the current peer.
     */
    private fun onRinging(targetUserId: String?) {
        val current = _state.value as? CallState.Outgoing
        if (current == null || (targetUserId != null && targetUserId != current.peer.userId)) {
            targetUserId?.let { repeatEndIfAbandoned(it) }
            return
        }
        if (!current.ringing) timeline.note("звонит у собеседника")
        _state.value = current.copy(ringing = true)
        media.releaseLocalCandidates()
        media.audio.startRingback()
    }

    /**
     * Accepts an answer only from the current outgoing peer. Others feed the abandoned-call
     * repeat.
     */
    private fun onAnswered(from: String?, answer: String?) {
        val current = _state.value as? CallState.Outgoing
        if (current == null || (from != null && from != current.peer.userId)) {
            from?.let { repeatEndIfAbandoned(it) }
            return
        }
        val gen = generation
        timer?.cancel()
        timeline.note("ответили")
        wasAnswered = true
        media.audio.stopRingback()
        media.releaseLocalCandidates()
        // An answered event without SDP cannot be connected, so the call is ended on both sides.
        if (answer == null) {
            signal { socket.callEnd(current.peer.userId) }
            finish(R.string.call_end_connect_failed, local = true)
            return
        }
        // State and exchange bookkeeping are set before the answer is applied, so the connect
        // timer runs even while acceptAnswer is suspended.
        _state.value = CallState.Connecting(current.peer)
        markExchanged(gen)
        systemUi?.answered()
        media.audio.reapplyRoute()
        work = scope.launch(Dispatchers.Main.immediate) {
            val accepted = media.acceptAnswer(answer)
            if (!accepted && gen == generation) {
                signal { socket.callEnd(current.peer.userId) }
                finish(R.string.call_end_connect_failed, local = true)
            }
        }
        // The caller's key check step: the answer may carry the callee's reply. When onAnswer
        // yields a check value it is sent, and a 5 s timeout starts for the callee's ack.
        val session = keyCheckSession
        if (session != null) {
            val check = session.onAnswer(answer)
            publishKeyCheck(session)
            if (check != null) {
                socket.callKeyCheck(current.peer.userId, check)
                startKeyCheckTimer(gen, session)
            }
        }
    }

    /**
     * Repeats callEnd to a peer whose events arrive after a local hang-up. Example: the rule is
     * made at t; ringing at t+10 s sends (sent 1), answered at t+20 s sends (sent 2), and the next
     * event only clears the rule. The same happens after 60 s.
     */
    private fun repeatEndIfAbandoned(from: String) {
        val rule = abandoned ?: return
        if (rule.userId != from) return
        if (System.currentTimeMillis() - rule.at > ABANDONED_MS || rule.sent >= ABANDONED_REPEATS) {
            abandoned = null
            return
        }
        rule.sent += 1
        Log.i(TAG, "отбой ушёл раньше, чем сервер завёл звонок, — повторяю")
        signal { socket.callEnd(from) }
    }

    /**
     * Server refusals for an outgoing call. An unknown or null reason maps to the generic
     * "unavailable" ending.
     */
    private fun onUnavailable(targetUserId: String?, reason: String?) {
        val current = _state.value as? CallState.Outgoing ?: return
        if (targetUserId != null && targetUserId != current.peer.userId) return
        val endReason = when (reason) {
            "busy" -> R.string.call_end_busy
            "privacy" -> R.string.call_end_privacy
            "bot" -> R.string.call_end_bot
            else -> R.string.call_end_unavailable
        }
        finish(endReason, local = false)
    }

    private fun onNotReached(targetUserId: String?) {
        val current = _state.value as? CallState.Outgoing ?: return
        if (targetUserId != null && targetUserId != current.peer.userId) return
        finish(R.string.call_end_not_reached, local = false)
    }

    /** Accepts a call event. Returns false when the call was already finished or declined as busy. */
    private fun onIncoming(peer: CallPeer, id: String, offer: String?, fromPush: Boolean): Boolean {
        // Empty ids never match, so calls without an id are never dropped here.
        if (id.isNotEmpty() && id in finished) return false
        // A notice from the current peer is resolved against the ongoing call instead of starting
        // a new one.
        val current = currentPeer()
        if (current?.userId == peer.userId) {
            return fromSameCaller(peer, id, offer, fromPush)
        }
        // Busy with someone else: decline the newcomer and leave the current call untouched.
        if (current != null) {
            signal { socket.callDecline(peer.userId) }
            return false
        }
        val gen = newCall()
        callId = id.takeIf { it.isNotEmpty() }
        pendingOffer = offer
        callVideo = peer.video
        // A push-announced call starts unconfirmed; a socket notice is taken as confirmed at once.
        confirmed = !fromPush
        timeline.note("вх ${kindName(peer.video)}${if (fromPush) " системный" else ""}")
        _state.value = CallState.Incoming(peer)
        media.warmUp(peer.userId)
        systemUi?.showIncoming(peer, id)
        reached()
        // After 60 s of ringing without an answer, the call ends as missed. The state check covers
        // an answer that moved it to Connecting.
        startTimer(gen, INCOMING_MS) {
            if (_state.value is CallState.Incoming) {
                finish(R.string.call_missed, local = false, missed = true)
            }
        }
        if (!confirmed) confirmFromServer(gen)
        return true
    }

    /**
     * Decides what a new notice from the current peer means. In every branch the notice counts as
     * handled and true is returned.
     */
    private fun fromSameCaller(
        peer: CallPeer,
        id: String,
        offer: String?,
        fromPush: Boolean,
    ): Boolean {
        when (val state = _state.value) {
            is CallState.Incoming -> {
                mergeIncoming(id, offer, fromPush)
                return true
            }

            is CallState.Connecting -> if (!offerer && !exchanged) {
                mergeIncoming(id, offer, fromPush)
                return true
            }

            is CallState.Outgoing -> {
                onCrossCall(state, peer, id, offer, fromPush)
                return true
            }

            else -> Unit
        }
        // Not an echo: the peer is calling again after losing the previous call on its side, so
        // the old call is ended and a fresh incoming one begins.
        if (isEchoOfThisCall(id, offer, fromPush)) return true
        Log.i(TAG, "собеседник перезвонил — прежний звонок у него оборвался")
        restartAsIncoming(peer, id, offer, fromPush)
        return true
    }

    /**
     * Tells a duplicate notice of the current call from a genuine new call by the same peer.
     */
    private fun isEchoOfThisCall(id: String, offer: String?, fromPush: Boolean): Boolean {
        // Callee: an empty id, or the known one, is a duplicate.
        if (!offerer) return id.isEmpty() || id == callId
        // Caller: a push without an offer only re-announces the call.
        if (fromPush && offer == null) return true
        val healthy = media.link.value != PeerConnectionState.DISCONNECTED &&
            media.link.value != PeerConnectionState.FAILED
        // Example: exchange 4 s ago with the link CONNECTED means echo. At 12 s, or with the link
        // DISCONNECTED or FAILED, it counts as a new call.
        val justConnected = System.currentTimeMillis() - exchangedAt < CROSS_CALL_MS
        if (healthy && justConnected) {
            reached(id)
            return true
        }
        return false
    }

    private fun onCrossCall(
        current: CallState.Outgoing,
        peer: CallPeer,
        id: String,
        offer: String?,
        fromPush: Boolean,
    ) {
        // Both sides called each other: the side with the smaller user id stays the
        // caller, the other one answers the incoming offer.
        if (offer == null) return
        val mine = myId
        // Ids are compared as strings, lexicographically. An unknown own id keeps this side as
        // caller. If our offer is not sent yet, this side always answers.
        if (offerSent && (mine == null || mine <= peer.userId)) {
            Log.i(TAG, "встречный вызов — остаёмся звонящими")
            reached(id)
            return
        }
        // Without a microphone the cross call cannot be answered directly. It rings as a normal
        // incoming call so the user can grant access.
        if (!media.hasPermissions(video = false)) {
            restartAsIncoming(peer, id, offer, fromPush)
            return
        }
        Log.i(TAG, "встречный вызов — отвечаем на вызов собеседника")
        // The outgoing attempt is dropped in place, without finish, so no end reason, report or
        // Ended state is produced for it.
        val gen = newCall()
        media.dropConnection()
        media.audio.stopRingback()
        callId = id.takeIf { it.isNotEmpty() }
        pendingOffer = offer
        callVideo = peer.video
        confirmed = true
        reached()
        // A blank name or missing chat id in the notice falls back to what the outgoing call
        // already knew.
        val enriched = peer.copy(
            name = peer.name?.takeIf { it.isNotBlank() } ?: current.peer.name,
            chatId = peer.chatId ?: current.peer.chatId,
        )
        val accepted = if (media.hasPermissions(enriched.video)) {
            enriched
        } else {
            enriched.copy(video = false)
        }
        proceedAnswer(accepted)
        // The speaker follows the accepted video mode only if it differs from the outgoing call's
        // mode and the answer did not already end the call.
        if (gen == generation && accepted.video != current.peer.video) {
            media.audio.setSpeaker(accepted.video)
        }
    }

    /**
     * finish comes first so that onIncoming finds no current peer and sets up a fresh call.
     * Keeping remote candidates also skips the close linger in finish.
     */
    private fun restartAsIncoming(peer: CallPeer, id: String, offer: String?, fromPush: Boolean) {
        finish(R.string.call_end_calling_back, local = true, keepRemoteCandidates = true)
        onIncoming(peer, id, offer, fromPush)
    }

    /** Merges a repeated notice of the same incoming call into the current one. */
    private fun mergeIncoming(id: String, offer: String?, fromPush: Boolean) {
        val current = _state.value
        if (current !is CallState.Incoming && current !is CallState.Connecting) return
        val knownId = callId
        // A push copy never confirms the call or brings an offer; at most it fills in a missing
        // id.
        if (fromPush) {
            if (knownId.isNullOrEmpty() && id.isNotEmpty()) {
                callId = id
                reached()
            }
            return
        }
        // A socket notice confirms the call, so confirmFromServer will not end it.
        confirmed = true
        // Example: known id "a" and a notice with id "b" make "b" the call, and the old offer is
        // dropped, to be replaced by the notice's offer below.
        if (id.isNotEmpty() && !knownId.isNullOrEmpty() && knownId != id) {
            callId = id
            pendingOffer = null
        } else if (knownId.isNullOrEmpty() && id.isNotEmpty()) {
            callId = id
        }
        reached()
        // When the user already accepted and is waiting in Connecting, the newly arrived offer is
        // answered at once.
        if (offer != null && pendingOffer == null) {
            pendingOffer = offer
            if (answerRequested && current is CallState.Connecting) {
                runAnswer(current.peer, offer)
            }
        }
    }

    /**
     * Gives a push-announced call up to 10 s for the socket and then 5 s for a confirming notice.
     * It ends with no_server or already_over otherwise.
     */
    private fun confirmFromServer(gen: Int) {
        scope.launch(Dispatchers.Main.immediate) {
            val session = awaitSocket()
            if (gen != generation) return@launch
            if (!session) {
                finish(R.string.call_end_no_server, local = true)
                return@launch
            }
            delay(CONFIRM_MS)
            if (gen != generation) return@launch
            val current = _state.value
            if (current is CallState.Incoming && !confirmed) finish(R.string.call_end_already_over, local = false)
        }
    }

    /**
     * Tells the server the call reached this device, once per id; a null or empty id is skipped.
     */
    private fun reached(id: String? = callId) {
        if (id.isNullOrEmpty() || reachedId == id) return
        reachedId = id
        signal { socket.callReached(id) }
    }

    /**
     * Only a call still ringing here can be taken by another device: Incoming, or Connecting as
     * callee. Mismatched non-empty ids are ignored.
     */
    private fun onHandledElsewhere(from: String?, id: String?, answered: Boolean) {
        val state = _state.value
        val ringing = state is CallState.Incoming || (state is CallState.Connecting && !offerer)
        if (!ringing || !isCurrentPeer(from)) return
        val knownId = callId
        if (!id.isNullOrEmpty() && !knownId.isNullOrEmpty() && id != knownId) return
        finish(
            if (answered) R.string.call_end_answered_elsewhere else R.string.call_end_declined_elsewhere,
            local = false,
        )
    }

    // region answering

    private fun proceedAnswer(peer: CallPeer) {
        // Captured before anything suspends, so the offer-wait timer belongs to this answer.
        val gen = generation
        answerRequested = true
        timer?.cancel()
        attemptStartedAt = SystemClock.elapsedRealtime()
        wasAnswered = true
        timeline.note("принял")
        _state.value = CallState.Connecting(peer)
        systemUi?.answered()
        systemUi?.started(peer)
        media.audio.start(peer.video)
        watchLink(gen)

        // With the offer at hand the answer starts now. Otherwise mergeIncoming starts it when the
        // offer arrives, since answerRequested is set.
        val offer = pendingOffer
        if (offer != null) {
            runAnswer(peer, offer)
            return
        }
        // No offer yet: make sure the socket is connected so that it can arrive.
        scope.launch {
            val session = tokens.current() ?: return@launch
            socket.connect(session)
        }
        // If no offer arrives within 20 s of accepting, the call is ended on both sides.
        startTimer(gen, OFFER_WAIT_MS) {
            val current = _state.value
            if (current is CallState.Connecting && pendingOffer == null) {
                signal { socket.callEnd(peer.userId) }
                finish(R.string.call_end_connect_failed, local = true)
            }
        }
    }

    /**
     * Builds and sends the answer. It cancels the pending deadline and any earlier work job so
     * that two answers never run.
     */
    private fun runAnswer(peer: CallPeer, offer: String) {
        val gen = generation
        timer?.cancel()
        work?.cancel()
        work = scope.launch(Dispatchers.Main.immediate) {
            when (val prepared = media.prepare(peer.userId, peer.video, false, callVideo)) {
                CallMedia.Prepared.NoRelay, CallMedia.Prepared.Failed -> {
                    if (gen != generation) return@launch
                    timeline.note(
                        if (prepared == CallMedia.Prepared.NoRelay) "нет соединения через сервер" else "нет связи с сервером",
                        trouble = true,
                    )
                    signal { socket.callEnd(peer.userId) }
                    finish(endReasonFor(prepared, R.string.call_end_no_server), local = true)
                    return@launch
                }
                CallMedia.Prepared.Ready -> Unit
            }
            if (gen != generation) return@launch
            // A null answer is turned into a failure, so it ends the call the same way an
            // exception does.
            runCatching { media.createAnswer(offer) ?: error("answer not created") }
                .onSuccess { answer ->
                    // The callee's key check: its reply rides on the answer.
                    val kc = if (keyCheckFor(peer)) KeyCheckSession.callee() else null
                    startKeyCheck(kc)
                    // answerKc reads the caller's commitment from the offer; a null reply means
                    // the answer is sent without key check data.
                    val reply = kc?.answerKc(offer)
                    kc?.let(::publishKeyCheck)
                    signal { socket.callAnswer(peer.userId, reply?.let { CallKeyCheck.withKc(answer, it) } ?: answer) }
                    // The 5 s timeout only runs when a reply went out, since only then is a reveal
                    // expected.
                    if (kc != null && reply != null) startKeyCheckTimer(gen, kc)
                    markExchanged(gen)
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    if (gen != generation) return@launch
                    timeline.note("не принял звонок", trouble = true)
                    signal { socket.callEnd(peer.userId) }
                    finish(R.string.call_end_answer_failed, local = true)
                }
        }
    }

    // endregion

    internal fun markExchanged(gen: Int) {
        exchanged = true
        exchangedAt = System.currentTimeMillis()
        val connectDeadline = SystemClock.elapsedRealtime() + CONNECT_MS
        connectTimer?.cancel()
        connectTimer = scope.launch(Dispatchers.Main.immediate) {
            // Callee: at 2 s it asks for a new path if the peer sent no candidates or ICE has not
            // started, and at 6 s it asks again if still connecting. The 4 s spacing equals the
            // request gap in repair.
            if (!offerer) {
                delay(EARLY_ASK_MS)
                if (!stillConnecting(gen)) return@launch
                val noRoute = media.remoteCandidateCount() == 0 ||
                    media.ice.value == null || media.ice.value == IceConnectionState.NEW
                if (noRoute) {
                    Log.i(TAG, "путей собеседника нет — прошу звонившего переложить путь")
                    repair("нет путей собеседника — прошу переложить путь")
                }
                delay(CALLEE_ASK_MS - EARLY_ASK_MS)
                if (!stillConnecting(gen)) return@launch
                Log.i(TAG, "связь не сложилась за 6 с — прошу переложить путь")
                repair("связь не сложилась за 6 с — прошу переложить путь")
            } else {
                delay(CALLER_RESTART_MS)
                if (!stillConnecting(gen)) return@launch
                // Caller: at 7 s it restarts ICE itself, unless a restart happened within the last
                // 3 s.
                if (SystemClock.elapsedRealtime() - lastRestartAt >= RESTART_GAP_MS) {
                    Log.i(TAG, "связь не сложилась за 7 с — прокладываю путь заново")
                    repair()
                }
            }
            // Example for the caller: the 7 s delay leaves 18 s here. A negative remainder is
            // clamped to zero.
            delay((connectDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0))
            if (gen != generation) return@launch
            val current = _state.value as? CallState.Connecting ?: return@launch
            timeline.note("связь не сложилась за 25 с", trouble = true)
            signal { socket.callEnd(current.peer.userId) }
            finish(R.string.call_end_connect_failed, local = true)
        }
        // The link may have reached CONNECTED before the exchange was marked. The watcher then saw
        // it too early to switch to Active, so the switch is done here.
        if (media.link.value == PeerConnectionState.CONNECTED) onLinkUp()
    }

    private fun stillConnecting(gen: Int): Boolean {
        return gen == generation && _state.value is CallState.Connecting
    }

    /**
     * One watcher per call; the previous one is cancelled so that only the current generation
     * reacts.
     */
    private fun watchLink(gen: Int) {
        linkWatch?.cancel()
        linkWatch = scope.launch(Dispatchers.Main.immediate) {
            media.link.collect { link ->
                when (link) {
                    PeerConnectionState.CONNECTED -> onLinkUp()
                    PeerConnectionState.FAILED, PeerConnectionState.DISCONNECTED -> onLinkLost(gen, link)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Clears all recovery state. The move to Active and connectedAt wait until the exchange is
     * done, since the link can come up earlier.
     */
    internal fun onLinkUp() {
        recovery?.cancel()
        recovery = null
        lostDebounce?.cancel()
        lostDebounce = null
        restarts = 0
        restartsExhaustedNoted = false
        lastRestartRequestAt = 0L
        val current = _state.value
        if (current is CallState.Connecting && exchanged) {
            connectTimer?.cancel()
            _state.value = CallState.Active(current.peer, startedAt = System.currentTimeMillis())
        }
        if (connectedAt == 0L && exchanged) {
            connectedAt = SystemClock.elapsedRealtime()
        }
        // Camera and quality are announced once per call, on the first link up.
        if (!cameraAnnounced) {
            cameraAnnounced = true
            media.announceCamera()
            media.announceQuality()
        }
        computeKeyCheck()
    }

    /**
     * DISCONNECTED waits 1.5 s and acts only if still disconnected then. FAILED acts at once and
     * cancels any pending grace timer.
     */
    internal fun onLinkLost(gen: Int, link: PeerConnectionState) {
        if (link == PeerConnectionState.DISCONNECTED) {
            if (lostDebounce?.isActive == true) return
            lostDebounce = scope.launch(Dispatchers.Main.immediate) {
                delay(DISCONNECT_GRACE_MS)
                if (gen != generation) return@launch
                if (media.link.value != PeerConnectionState.DISCONNECTED) return@launch
                actOnLinkLost(gen, PeerConnectionState.DISCONNECTED)
            }
            return
        }
        lostDebounce?.cancel()
        lostDebounce = null
        actOnLinkLost(gen, link)
    }

    internal fun actOnLinkLost(gen: Int, link: PeerConnectionState) {
        when (val current = _state.value) {
            is CallState.Active -> {
                // One 30 s recovery deadline per drop; repeated losses do not extend it. Each loss
                // still triggers repair.
                if (recovery?.isActive != true) {
                    recovery = scope.launch(Dispatchers.Main.immediate) {
                        delay(RECOVERY_MS)
                        if (gen != generation) return@launch
                        if (media.link.value != PeerConnectionState.CONNECTED) {
                            timeline.note("связь пропала и не вернулась за 30 с", trouble = true)
                            signal { socket.callEnd(current.peer.userId) }
                            finish(R.string.call_end_dropped, local = true)
                        }
                    }
                }
                repair()
            }

            is CallState.Connecting -> if (link == PeerConnectionState.FAILED) repair()
            else -> Unit
        }
    }

    /**
     * Caller side: at most 3 counted restarts and one at a time; a Busy result is not counted.
     * Callee side: at most 3 requests, at least 4 s apart.
     */
    private fun repair(askNote: String = "прошу переложить путь") {
        val peer = currentPeer() ?: return
        val gen = generation
        if (offerer) {
            if (restarts >= MAX_RESTARTS) {
                if (!restartsExhaustedNoted) {
                    restartsExhaustedNoted = true
                    timeline.note("перестановка не помогла $MAX_RESTARTS раза", trouble = true)
                }
                return
            }
            if (restartRunning) return
            restartRunning = true
            scope.launch(Dispatchers.Main.immediate) {
                try {
                    // The relay is ensured before restarting, so the new path can use it. The
                    // generation is checked after each suspension.
                    media.ensureRelay()
                    if (gen != generation) return@launch
                    when (media.restartIce()) {
                        RestartResult.Sent -> {
                            if (gen != generation) return@launch
                            restarts += 1
                            lastRestartAt = SystemClock.elapsedRealtime()
                            timeline.note("перестановка $restarts", trouble = true)
                        }

                        RestartResult.Busy ->
                            Log.i(TAG, "прошлое новое предложение ещё ждёт ответа")

                        RestartResult.Failed -> {
                            if (gen != generation) return@launch
                            Log.w(TAG, "путь заново проложить не удалось")
                        }
                    }
                } finally {
                    // A finish in between has already cleared the flag and may belong to a newer
                    // call, so it is only reset for this generation.
                    if (gen == generation) restartRunning = false
                }
            }
        } else {
            // Uses uptimeMillis; lastRestartAt uses elapsedRealtime. Both are compared only with
            // their own clock.
            val now = SystemClock.uptimeMillis()
            if (lastRestartRequestAt != 0L && now - lastRestartRequestAt < REQUEST_GAP_MS) return
            if (restarts >= MAX_RESTARTS) return
            lastRestartRequestAt = now
            restarts += 1
            timeline.note(askNote, trouble = true)
            scope.launch(Dispatchers.Main.immediate) {
                media.ensureRelay()
                if (gen != generation) return@launch
                signal { socket.callRestartRequest(peer.userId) }
            }
        }
    }

    /**
     * Renegotiation from the peer is accepted only while talking. A failure is logged and leaves
     * the call running.
     */
    private fun onRenegotiate(from: String?, offer: String?) {
        if (offer == null || !isCurrentPeer(from) || !talking()) return
        val gen = generation
        timeline.note("собеседник перекладывает путь")
        scope.launch(Dispatchers.Main.immediate) {
            val accepted = media.acceptRenegotiation(offer)
            if (!accepted && gen == generation) {
                Log.w(TAG, "новое предложение связи не принято")
            }
        }
    }

    private fun onRenegotiateAnswer(from: String?, answer: String?) {
        if (answer == null || !isCurrentPeer(from) || !talking()) return
        val gen = generation
        scope.launch(Dispatchers.Main.immediate) {
            val accepted = media.acceptRenegotiationAnswer(answer)
            if (!accepted && gen == generation) {
                Log.w(TAG, "ответ на новое предложение не принят")
            }
        }
    }

    /**
     * Only the caller can restart ICE, so a callee ignores such requests.
     */
    private fun onRestartRequest(from: String?) {
        if (!offerer || !isCurrentPeer(from) || !talking()) return
        Log.i(TAG, "собеседник просит проложить путь заново")
        timeline.note("собеседник просит переложить путь", trouble = true)
        repair()
    }

    /**
     * Ends the call on a remote decline or end. Events from other users, or with a different
     * non-empty call id, are ignored.
     */
    private fun onRemoteEnd(from: String?, endedId: String?, reason: Int) {
        if (currentPeer() == null || !isCurrentPeer(from)) {
            return
        }
        val current = _state.value
        // Before our offer is sent, an end from this peer cannot refer to this call.
        if (current is CallState.Outgoing && !offerSent) return
        val knownId = callId
        if (!endedId.isNullOrEmpty() && !knownId.isNullOrEmpty() && endedId != knownId) return
        // An incoming call ended by the caller before being answered counts as missed, whatever
        // the reason given.
        if (current is CallState.Incoming) {
            finish(R.string.call_missed, local = false, missed = true)
        } else {
            finish(reason, local = false)
        }
    }

    /**
     * The single way out of a call. holdMs is how long Ended stays visible before Idle; it
     * defaults to 1.5 s, and permission failures use 3.5 s.
     */
    internal fun finish(
        reason: Int,
        local: Boolean,
        holdMs: Long = 1_500,
        missed: Boolean = false,
        keepRemoteCandidates: Boolean = false,
        hungUp: Boolean = false,
    ) {
        val current = _state.value
        // Repeated calls are harmless: once Ended or Idle nothing happens.
        if (current is CallState.Idle || current is CallState.Ended) return
        val peer = currentPeer()
        val ending = if (hungUp) null else text(reason, local)
        timeline.note("конец: ${ending ?: "положили"}")
        // Reported before resetCall, since the report reads the per-call fields that resetCall
        // clears.
        reportCall(ending)
        // Records an abandoned call only when it was hung up here after the offer left but before
        // the peer rang.
        if (current is CallState.Outgoing && local && offerSent && !current.ringing && peer != null) {
            abandoned = Abandoned(peer.userId, System.currentTimeMillis())
        }
        // The generation is bumped before cancelling, so any job that is still running sees the
        // change and stops.
        generation += 1
        val gen = generation
        cancelJobs()
        callId?.let { rememberFinished(it) }
        // Local endings close the connection after 300 ms. Remote endings and a kept-candidates
        // restart close it without delay.
        val closeLinger = if (local && !keepRemoteCandidates) HANGUP_LINGER_MS else 0L
        media.release(
            keepCandidates = keepRemoteCandidates,
            lingerMs = closeLinger,
        )
        resetCall()
        _state.value = CallState.Ended(reason, peer)
        systemUi?.ended(local)
        if (missed && peer != null) systemUi?.missed(peer)
        Log.i(TAG, "звонок закончен, причина — строка №$reason")
        // Returns to Idle after the hold unless a new call started or the state changed meanwhile.
        scope.launch(Dispatchers.Main.immediate) {
            delay(holdMs)
            if (gen != generation) return@launch
            if (_state.value is CallState.Ended) _state.value = CallState.Idle
        }
    }

    /**
     * Clears everything left from a previous call and returns the new generation for the caller's
     * jobs.
     */
    private fun newCall(): Int {
        cancelJobs()
        generation += 1
        _minimized.value = false
        resetCall()
        timeline.reset()
        return generation
    }

    private fun reportCall(ending: String?) {
        // attemptStartedAt is set only by call and proceedAnswer, so an incoming call that was
        // never accepted is not reported.
        if (attemptStartedAt == 0L) return
        val outcome = ending ?: "положили трубку"
        val timelineText = if (timeline.isEmpty) null else timeline.summary
        val trouble = timeline.hadTrouble || outcome !in NORMAL_ENDINGS
        val direction = if (offerer) "исх" else "вх"
        val kind = kindName(callVideo)
        val summary = media.summary
        val now = SystemClock.elapsedRealtime()
        // Never connected: the duration counts from the attempt and the path describes how far it
        // got. Connected: the duration counts from connection, with the link stats.
        val report = if (connectedAt == 0L) {
            val answer = if (wasAnswered) "ответили, связь не поднялась" else "не ответили"
            val relay = if (summary.relayAvailable) "" else ", без ретранслятора"
            CallReport(
                seconds = (now - attemptStartedAt) / 1000.0,
                path = "$answer$relay",
                lossPercent = 0.0,
                rttMs = 0.0,
                jitterMs = 0.0,
                kind = kind,
                ending = outcome,
                steps = timelineText,
                direction = direction,
            )
        } else {
            val seconds = (now - connectedAt) / 1000.0
            // Example: connected at 10,000 ms and ended at 12,500 ms gives 2.5 s, below the 3 s
            // minimum, so nothing is sent.
            if (seconds < MIN_REPORT_SECONDS) return // too short to report
            CallReport(
                seconds = seconds,
                path = summary.path ?: "?",
                lossPercent = summary.lossPercent,
                rttMs = summary.worstRttMs,
                jitterMs = summary.worstJitterMs,
                kind = kind,
                ending = outcome,
                steps = timelineText,
                direction = direction,
                medianRttMs = summary.medianRttMs,
                relayProtocol = summary.relayProtocol,
            )
        }
        // The troubled flag comes from timeline trouble notes or an outcome outside the normal
        // endings.
        CallReportSender.send(media.api, scope, report, troubled = trouble)
    }

    /**
     * NoRelay gets its own ending; any other failure uses the given fallback.
     */
    internal fun endReasonFor(prepared: CallMedia.Prepared, otherwise: Int): Int =
        if (prepared == CallMedia.Prepared.NoRelay) R.string.call_end_no_relay else otherwise

    // No key check with this fixed account or with non-human peers.
    internal fun keyCheckFor(peer: CallPeer): Boolean =
        peer.userId != "ca11c4ec-fb00-4000-8000-00000000ca11" && !NotHuman.isNotHuman(peer.userId)

    /**
     * Swapping the session and its visible state under the lock means publishKeyCheck never pairs
     * one session with another's state.
     */
    internal fun startKeyCheck(session: KeyCheckSession?) {
        keyCheckTimer?.cancel()
        keyCheckTimer = null
        synchronized(keyCheckLock) {
            keyCheckSession = session
            _keyCheck.value = session?.state ?: KeyCheckState.Hidden
        }
    }

    /**
     * After 5 s, a session that is still current and still Pending is timed out and published with
     * a note.
     */
    internal fun startKeyCheckTimer(gen: Int, session: KeyCheckSession) {
        keyCheckTimer?.cancel()
        keyCheckTimer = scope.launch(Dispatchers.Main.immediate) {
            delay(5_000)
            if (gen != generation) return@launch
            if (keyCheckSession !== session || session.state != KeyCheckState.Pending) return@launch
            session.onTimeout()
            publishKeyCheck(session, detail = "не успел")
        }
    }

    private fun onKeyCheck(event: CallEvent.KeyCheck) {
        val session = keyCheckSession ?: return
        // Only version 1 from the current peer is handled; other versions are ignored.
        if (event.version != 1 || !isCurrentPeer(event.from)) return
        val peerUserId = currentPeer()?.userId ?: return
        // The caller only waits for the callee's ack. The callee checks the caller's reveal and
        // acks it when onReveal accepts it.
        if (session.caller) {
            if (!event.ok) return // звонящий слушает только подтверждение
            session.onAck()
        } else {
            val reveal = event.reveal ?: return
            if (session.onReveal(reveal)) {
                signal { socket.callKeyCheck(peerUserId, ok = true) }
            }
        }
        publishKeyCheck(session)
        computeKeyCheck()
    }

    /**
     * The check runs only on a CONNECTED link with a Pending session. onLinkUp and onKeyCheck call
     * it, so it runs whichever event comes last.
     */
    private fun computeKeyCheck() {
        val session = keyCheckSession ?: return
        if (media.link.value != PeerConnectionState.CONNECTED) return
        if (session.state != KeyCheckState.Pending) return
        val gen = generation
        scope.launch(Dispatchers.Main.immediate) {
            // The current descriptions are fetched, and the generation is checked again before the
            // session sees them.
            val (localSdp, remoteSdp) = media.descriptions()
            if (gen != generation) return@launch
            session.onConnected(localSdp, remoteSdp)
            publishKeyCheck(session)
        }
    }

    /**
     * Publishes the session's state under the lock. Stale sessions and unchanged states are
     * skipped, so each change is noted once.
     */
    internal fun publishKeyCheck(session: KeyCheckSession, detail: String? = null) {
        synchronized(keyCheckLock) {
            if (session !== keyCheckSession) return
            val state = session.state
            if (state == _keyCheck.value) return
            _keyCheck.value = state
            // Any final state stops the timeout timer.
            if (state != KeyCheckState.Pending) {
                keyCheckTimer?.cancel()
            }
            val note = KeyCheckSession.note(state) ?: return
            timeline.note(
                listOfNotNull(note, detail?.let { "($it)" }).joinToString(" "),
                trouble = state == KeyCheckState.Failed || state == KeyCheckState.Changed,
            )
        }
    }

    /**
     * Cancels every per-call job. work, timer, linkWatch and connectTimer stay set; each of them
     * is replaced when next started.
     */
    private fun cancelJobs() {
        work?.cancel(); timer?.cancel(); linkWatch?.cancel(); connectTimer?.cancel()
        recovery?.cancel(); recovery = null; lostDebounce?.cancel(); lostDebounce = null
        keyCheckTimer?.cancel(); keyCheckTimer = null
    }

    /**
     * Returns every per-call field to its starting value, hides the key check and drops any
     * pending permission request.
     */
    private fun resetCall() {
        callId = null; pendingOffer = null; answerRequested = false
        offerSent = false; offerer = false; exchanged = false; exchangedAt = 0L; callVideo = false
        confirmed = true; reachedId = null; restarts = 0; restartRunning = false
        lastRestartAt = 0L; lastRestartRequestAt = 0L; restartsExhaustedNoted = false
        attemptStartedAt = 0L; wasAnswered = false; connectedAt = 0L; startKeyCheck(null); cameraAnnounced = false
        _permissionRequest.value = null; permissionClaimed = false
    }

    /**
     * The timeout runs only if no newer call or finish has bumped the generation.
     */
    internal fun startTimer(gen: Int, ms: Long, onTimeout: () -> Unit) {
        timer?.cancel()
        timer = scope.launch(Dispatchers.Main.immediate) {
            delay(ms)
            if (gen == generation) onTimeout()
        }
    }

    /**
     * Ended and Idle are the only states outside a call.
     */
    internal fun inCall(): Boolean {
        val state = _state.value
        return state is CallState.Incoming || state is CallState.Outgoing ||
            state is CallState.Connecting || state is CallState.Active
    }

    /**
     * Connecting counts as talking only after the exchange, so restarts and renegotiation never
     * overlap the first offer and answer.
     */
    private fun talking(): Boolean {
        return when (_state.value) {
            is CallState.Active -> true
            is CallState.Connecting -> exchanged
            else -> false
        }
    }

    /**
     * A null or empty sender is taken as the current peer. With no call, nothing matches.
     */
    private fun isCurrentPeer(from: String?): Boolean {
        val current = currentPeer() ?: return false
        return from.isNullOrEmpty() || from == current.userId
    }

    private fun kindName(video: Boolean) = if (video) "video" else "voice"

    /**
     * Keeps at most the 16 most recent ids, dropping the oldest first.
     */
    private fun rememberFinished(id: String) {
        finished.addLast(id)
        while (finished.size > 16) finished.removeFirst()
    }

    /**
     * Returns true once the socket is up within 10 s. Without a session no connect is started, but
     * the wait still runs.
     */
    internal suspend fun awaitSocket(): Boolean {
        if (socket.connected.value) return true
        val session = tokens.current()
        if (session != null) socket.connect(session)
        return withTimeoutOrNull(SOCKET_WAIT_MS) {
            socket.connected.first { it }
        } != null
    }

    /**
     * Sends at once when online. Otherwise the send runs after awaitSocket returns, on either
     * outcome.
     */
    internal fun signal(send: () -> Unit) {
        if (socket.connected.value) {
            send()
            return
        }
        // Not connected yet: wait for the socket (up to the timeout), then send.
        scope.launch(Dispatchers.Main.immediate) {
            awaitSocket()
            send()
        }
    }

    /**
     * The peer of the ongoing call; Idle and Ended have none.
     */
    internal fun currentPeer(): CallPeer? = when (val state = _state.value) {
        is CallState.Incoming -> state.peer
        is CallState.Outgoing -> state.peer
        is CallState.Connecting -> state.peer
        is CallState.Active -> state.peer
        else -> null
    }

    /**
     * Runs the block inline on the main thread; from other threads it is posted to the main
     * looper.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            main.post { block() }
        }
    }

    /**
     * sent counts the repeats already made for this rule.
     */
    private class Abandoned(val userId: String, val at: Long, var sent: Int = 0)

    /**
     * Maps an end reason to the fixed text used in the report and the timeline. Local endings get
     * their own text only for "finished" and "declined", and unknown reasons map to a catch-all.
     */
    private fun text(reason: Int, local: Boolean): String = when (reason) {
        R.string.call_end_finished -> if (local) "Звонок завершён у нас" else "Звонок завершён"
        R.string.call_end_declined -> if (local) "отклонил" else "Звонок отклонён"
        R.string.call_end_no_answer -> "Не отвечает"
        R.string.call_end_answered_elsewhere -> "Ответили на другом устройстве"
        R.string.call_end_declined_elsewhere -> "Отклонено на другом устройстве"
        R.string.call_end_connect_failed -> "Не удалось соединиться"
        R.string.call_end_no_relay -> "Не удалось соединиться через сервер Falcon Black"
        R.string.call_end_start_failed -> "Не удалось начать звонок"
        R.string.call_end_answer_failed -> "Не удалось принять звонок"
        R.string.call_end_no_server -> "Нет связи с сервером"
        R.string.call_end_busy -> "Занят"
        R.string.call_end_privacy -> "Человек ограничил звонки"
        R.string.call_end_bot -> "Боту нельзя позвонить"
        R.string.call_end_unavailable -> "Абонент недоступен"
        R.string.call_end_not_reached -> "Телефон собеседника не зазвонил"
        R.string.call_end_dropped -> "Связь прервалась"
        R.string.call_end_already_over -> "Звонок уже закончился"
        R.string.call_end_calling_back -> "Собеседник перезванивает"
        R.string.call_missed -> "Пропущенный"
        R.string.call_end_mic_needed, R.string.call_end_mic_camera_needed -> "нет разрешения"
        else -> "другое"
    }
}

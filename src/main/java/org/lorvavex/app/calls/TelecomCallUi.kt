/*
 * Connects the app's call events to Android's Telecom framework. Incoming calls are registered
 * with addNewIncomingCall under the app's phone account, and outgoing calls are placed with
 * placeCall once isOutgoingCallPermitted agrees. For an incoming call, a delayed check on the main
 * looper shows the app's own notification if the call is still ringing and nothing was shown.
 * answered and ended cancel that check, then act on SystemCall.current. The fallback field is the
 * only state shared between these calls.
 */
package org.lorvavex.app.calls

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.util.Log

import org.lorvavex.app.FalconApp

/**
 * Звонок через [TelecomManager].
 *
 * Если система приняла входящий, через [SHOW_FALLBACK_MS] проверяем, показан ли он;
 * если нет — показываем своё уведомление ('fallback'). Имя, id и признак видео
 * пира передаём в extras.
 */
class TelecomCallUi(private val context: Context) : SystemCallUi {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds at most one pending fallback check; it is replaced by each new incoming call and
     * removed on answer or end, so a stale check cannot fire later.
     */
    private var fallback: Runnable? = null

    override fun showIncoming(peer: CallPeer, callId: String) {
        // Channels are created first so that both the fallback and the direct notification path
        // below can post.
        CallNotifications.ensureChannels(context)
        val tm = context.getSystemService(TelecomManager::class.java)
        val extras = Bundle().apply {
            putString("org.lorvavex.app.CALLER_NAME", peer.name)
            putString("org.lorvavex.app.CALLER_ID", peer.userId)
            putBoolean("org.lorvavex.app.VIDEO", peer.video)
            // The address is a "falcon" scheme Uri carrying the user id, the same form placeCall
            // uses for outgoing calls.
            putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                Uri.fromParts("falcon", peer.userId, null))
        }
        if (tm != null) {
            // Any exception from addNewIncomingCall makes added false, so control falls through to
            // the direct notification.
            val added = runCatching {
                tm.addNewIncomingCall(CallConnectionService.phoneAccount(context), extras)
            }.onFailure { Log.w(TAG, "система не взяла входящий: ${it.message}") }.isSuccess
            if (added) {
                // Страхуемся: если входящий всё ещё ждёт ответа, а своё уведомление
                // не показано, через SHOW_FALLBACK_MS показываем его сами.
                fallback?.let { main.removeCallbacks(it) }
                val fb = Runnable {
                    // The check reads the live call state when it runs, not state captured now; a
                    // call answered, ended or replaced by another peer in those 3 seconds shows
                    // nothing, and a null container also shows nothing.
                    val fc = (context.applicationContext as? FalconApp)
                        ?.container?.calls
                    val current = fc?.state?.value
                    if (current is CallState.Incoming && current.peer.userId == peer.userId
                        && !CallNotifications.incomingShown) {
                        Log.w(TAG, "система не показала входящий — показываем сами")
                        CallNotifications.showIncoming(context, peer)
                    }
                }
                fallback = fb
                main.postDelayed(fb, SHOW_FALLBACK_MS)
                // Returning here skips the direct notification, leaving it to the delayed check.
                return
            }
        }
        // Системный путь недоступен — своё уведомление как запасной вариант.
        CallNotifications.showIncoming(context, peer)
    }

    override fun outgoing(peer: CallPeer) {
        val tm = context.getSystemService(TelecomManager::class.java) ?: return
        val account = CallConnectionService.phoneAccount(context)
        // A failed permission query counts as not allowed through getOrDefault(false).
        val allowed = runCatching { tm.isOutgoingCallPermitted(account) }
            .onFailure { Log.w(TAG, "не спросить систему об исходящем: ${it.message}") }
            .getOrDefault(false)
        if (!allowed) {
            Log.w(TAG, "система не разрешает исходящий сейчас — звонок идёт без неё")
            // This only skips system registration; nothing here stops the call itself.
            return
        }
        val extras = Bundle().apply {
            putString("org.lorvavex.app.CALLER_NAME", peer.name)
            putString("org.lorvavex.app.CALLER_ID", peer.userId)
            putBoolean("org.lorvavex.app.VIDEO", peer.video)
        }
        val args = Bundle().apply {
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account)
            putInt(
                TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE,
                if (peer.video) android.telecom.VideoProfile.STATE_BIDIRECTIONAL
                else android.telecom.VideoProfile.STATE_AUDIO_ONLY,
            )
            // Peer details are nested under the outgoing extras using the same keys as the
            // incoming extras.
            putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, extras)
        }
        runCatching {
            // A failure is only logged, and the caller is not told.
            tm.placeCall(Uri.fromParts("falcon", peer.userId, null), args)
        }.onFailure { Log.w(TAG, "система не взяла исходящий: ${it.message}") }
    }

    override fun started(peer: CallPeer) {
        // Звонок уже идёт — запускаем foreground-сервис.
        CallForegroundService.start(context, peer)
    }

    override fun missed(peer: CallPeer) {
        CallNotifications.showMissed(context, peer)
    }

    override fun answered() {
        // Убираем фоллбэк и уведомление входящего, соединение делаем активным.
        fallback?.let { main.removeCallbacks(it) }
        CallNotifications.cancelIncoming(context)
        // setActive is called only when the connection is not already active, so repeated answered
        // calls are harmless.
        SystemCall.current?.let { if (it.state != Connection.STATE_ACTIVE) it.setActive() }
    }

    override fun ended(local: Boolean) {
        fallback?.let { main.removeCallbacks(it) }
        // Clearing the field means a later answered call finds nothing to remove.
        fallback = null
        CallNotifications.cancelIncoming(context)
        // Local hangup maps to LOCAL, anything else to REMOTE.
        val cause = if (local)
            DisconnectCause.LOCAL
        else
            DisconnectCause.REMOTE
        SystemCall.finish(cause)
        CallForegroundService.stop(context)
    }

    /**
     * Returns false when there is no current system connection.
     */
    override fun routeToSpeaker(on: Boolean): Boolean =
        SystemCall.current?.routeToSpeaker(on) ?: false

    /**
     * Returns null when there is no current system connection.
     */
    override fun audioRoute(): Pair<Int, Int>? = SystemCall.current?.audioRoute()

    private companion object {
        const val TAG = "TelecomCallUi"

        /** Сколько ждём после передачи входящего системе, прежде чем показать своё уведомление. */
        const val SHOW_FALLBACK_MS = 3_000L
    }
}

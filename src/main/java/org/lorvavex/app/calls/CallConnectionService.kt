/*
 * Links the app's calls to the Android telecom framework through a self-managed phone account. The
 * companion builds and registers that account. The system then asks the service for an incoming or
 * outgoing connection. Each request reads the peer from the request extras and checks the current
 * call state before it builds a FalconConnection; otherwise it returns a canceled connection. The
 * call state must already be set when the request arrives, and the account must be registered
 * first.
 */
package org.lorvavex.app.calls

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.util.Log
import org.lorvavex.app.FalconApp

/**
 * Телеком-служба Falcon Black.
 *
 * Через неё система заводит входящие и исходящие звонки приложения.
 *
 * Сама служба делает мало: заводит [FalconConnection] под звонок, уже
 * заведённый в [CallService].
 */
class CallConnectionService : ConnectionService() {

    companion object {
        private const val TAG = "CallConnection"

        /** Учётная запись телефонии приложения. */
        fun phoneAccount(context: Context): PhoneAccountHandle = PhoneAccountHandle(
            ComponentName(context, CallConnectionService::class.java),
            "falcon-black",
        )

        /**
         * Регистрирует учётную запись в системе. Ошибка регистрации только
         * пишется в лог.
         */
        fun register(context: Context) {
            // Without a TelecomManager, registration is skipped with no log entry.
            val telecom = context.getSystemService(TelecomManager::class.java) ?: return
            // The handle comes from phoneAccount, so each call gets the same component and id, and
            // requests for this account reach this service.
            val account = PhoneAccount.builder(phoneAccount(context), "Falcon Black")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .setSupportedUriSchemes(listOf("falcon"))
                .build()
            // runCatching catches any exception thrown here, so register never throws to its
            // caller.
            runCatching { telecom.registerPhoneAccount(account) }
                .onFailure { Log.w(TAG, "учётная запись для звонков не зарегистрирована: ${it.message}") }
        }

        /** Extras запроса, по которым служба узнаёт собеседника. */
        const val EXTRA_CALLER_ID = "org.lorvavex.app.CALLER_ID"
        const val EXTRA_CALLER_NAME = "org.lorvavex.app.CALLER_NAME"
        const val EXTRA_VIDEO = "org.lorvavex.app.VIDEO"
    }

    override fun onCreateIncomingConnection(
        handle: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        // If the application is not a FalconApp, calls stays null and the state check below
        // returns a canceled connection.
        val container = (applicationContext as? FalconApp)?.container
        val calls = container?.calls

        val extras = request?.extras
        // Missing extras give empty strings, and a missing video flag gives false, which means an
        // audio-only call.
        val peer = CallPeer(
            userId = extras?.getString(EXTRA_CALLER_ID).orEmpty(),
            name = extras?.getString(EXTRA_CALLER_NAME).orEmpty(),
            video = extras?.getBoolean(EXTRA_VIDEO) ?: false,
        )

        // Если [CallService] не ждёт ответа на входящий звонок, отдаём
        // отменённое соединение.
        if (calls?.state?.value !is CallState.Incoming) {
            return Connection.createCanceledConnection()
        }

        val connection = FalconConnection(applicationContext, peer)
        val name = peer.displayName(applicationContext)
        // The incoming address carries the display name, while the outgoing branch puts the userId
        // there.
        connection.setAddress(Uri.fromParts("falcon", name, null), TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
        if (peer.video) connection.setVideoState(VideoProfile.STATE_BIDIRECTIONAL)
        else connection.setVideoState(VideoProfile.STATE_AUDIO_ONLY)
        // Ringing is set only after the address, name and video state, so the connection is
        // complete before it is handed on.
        connection.setRinging()
        SystemCall.replace(connection)
        return connection
    }

    override fun onCreateOutgoingConnection(
        handle: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val container = (applicationContext as? FalconApp)?.container
        val calls = container?.calls

        val extras = request?.extras
        val peer = CallPeer(
            userId = extras?.getString(EXTRA_CALLER_ID).orEmpty(),
            name = extras?.getString(EXTRA_CALLER_NAME).orEmpty(),
            video = extras?.getBoolean(EXTRA_VIDEO) ?: false,
        )

        // The state is read once, so both flags below describe the same moment.
        val state = calls?.state?.value
        val alreadyCreated = state is CallState.Outgoing
        val alreadyLive = state is CallState.Connecting || state is CallState.Active

        // For example, Incoming or any other state gets a canceled connection, Outgoing gets a
        // dialing connection, and Connecting or Active gets an active one.
        if (!alreadyCreated && !alreadyLive) return Connection.createCanceledConnection()

        val connection = FalconConnection(applicationContext, peer)
        connection.setAddress(Uri.fromParts("falcon", peer.userId, null), TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(peer.displayName(applicationContext), TelecomManager.PRESENTATION_ALLOWED)
        if (peer.video) connection.setVideoState(VideoProfile.STATE_BIDIRECTIONAL)
        else connection.setVideoState(VideoProfile.STATE_AUDIO_ONLY)

        if (alreadyLive) connection.setActive() else connection.setDialing()
        SystemCall.replace(connection)
        return connection
    }

    override fun onCreateOutgoingConnectionFailed(
        handle: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // Only logs here; the app's call state is left untouched.
        Log.w(TAG, "система не приняла исходящий — звонок идёт без неё")
    }

    override fun onCreateIncomingConnectionFailed(
        handle: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // Unlike the outgoing case, a rejected incoming call is also declined in the app's call
        // container, when that container exists.
        Log.w(TAG, "система не приняла входящий")
        (applicationContext as? FalconApp)?.container?.calls?.decline()
    }
}

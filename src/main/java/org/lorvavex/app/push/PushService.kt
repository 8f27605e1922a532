/*
 * Turns Firebase pushes into app actions: a new token is stored and registered once the app
 * reports ready, call pushes go to the call service, and every other message becomes a
 * notification. Message handling blocks the delivery thread, waiting up to two seconds for
 * readiness and up to 500 ms each for the sign-out and mute checks, where a timeout counts as
 * false. Title and body prefer the notification payload over the data map.
 */
package org.lorvavex.app.push

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.design.AppLocale

class PushService : FirebaseMessagingService() {

    /**
     * Token work runs on this scope so onNewToken returns without waiting for the app.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @Deprecated("\u041f\u043e\u043c\u0435\u0447\u0435\u043d \u0443\u0441\u0442\u0430\u0440\u0435\u0432\u0448\u0438\u043c \u0432 Firebase; \u0437\u0430\u043c\u0435\u043d\u044b \u043f\u043e\u0434 minSdk 26 \u043d\u0435\u0442")
    override fun onNewToken(token: String) {
        val app = application as? FalconApp ?: return
        // The token is remembered before the readiness wait, so it is kept locally even if
        // registration comes much later.
        scope.launch {
            app.container.pushTokens.remember(token)
            app.awaitReady() // токен пойдёт на сервер только когда приложение готово
            app.container.pushTokens.registerIfPossible()
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val app = application as? FalconApp
        // Даём приложению до двух секунд подняться, прежде чем разбирать пуш.
        if (app != null) runBlocking { app.awaitReady(2_000L) }

        // Call pushes skip the title, sign-out and mute checks entirely.
        if (data["type"] == "call") {
            handleCall(data)
            return
        }

        val title = message.notification?.title
            ?: data["title"]
            ?: texts().getString(R.string.in_app_new_message)
        val body = message.notification?.body ?: data["body"].orEmpty()
        // Blank ids count as absent, so a blank chatId never matches the open chat and is never
        // muted.
        val chatId = data["chatId"]?.takeIf { it.isNotBlank() }
        val postId = data["postId"]?.takeIf { it.isNotBlank() }
        val kind = data["kind"]?.takeIf { it.isNotBlank() }

        // Пуши на открытый в данный момент чат не показываем; заявки в группу показываем всегда.
        // После выхода из аккаунта не показываем ничего.
        if (chatId != null && app != null && app.container.uiVisible.value &&
            app.container.openChatId.value == chatId && kind != "join_requests" ||
            app != null && runBlocking { withTimeoutOrNull(500) { signedOut(app) } } == true
        ) return

        // Заглушённый чат уходит в тихий канал.
        val muted = if (chatId == null || app == null) false
        else runBlocking { withTimeoutOrNull(500) { isMuted(app, chatId) } } == true
        // A muted chat overrides whatever channel the payload asked for.
        val channel = NotificationChannels.valid(data["channel"])
        Notifications.showMessage(
            this, title, body, chatId, if (muted) "messages_silent" else channel, postId, kind
        )
    }

    /** Нет текущей сессии — пользователь вышел. */
    private suspend fun signedOut(app: FalconApp): Boolean = app.container.tokens.current() == null

    /** Входящий звонок из пуша передаём в сервис звонков. */
    private fun handleCall(data: Map<String, String>) {
        val app = application as? FalconApp
        if (app == null) {
            Log.w(TAG, "звонок пришёл, но приложение не готово")
            return
        }
        // Missing callId and callerId become empty strings; a missing callType becomes "voice".
        app.container.calls.onIncomingPush(
            callId = data.get("callId").orEmpty(),
            callerId = data.get("callerId").orEmpty(),
            callerName = data.get("callerName") ?: texts().getString(R.string.push_call_fallback),
            callType = data.get("callType") ?: "voice",
            chatId = data.get("chatId"),
        )
    }

    /** Заглушён ли чат для текущего пользователя по локальному кэшу ([mutedNow]). */
    private suspend fun isMuted(app: FalconApp, chatId: String): Boolean {
        // No current user, or a chat missing from the cache, means not muted, so the message keeps
        // its normal channel.
        val me = app.container.tokens.currentUserId() ?: return false
        val chat = app.container.cache.loadChats().firstOrNull { it.id == chatId } ?: return false
        // If the current user is not among the chat's members, the result is also false.
        return chat.members.firstOrNull { it.userId == me }?.mutedNow() == true
    }

    private fun texts(): Context = AppLocale.texts(this)

    private companion object {
        const val TAG = "Push"
    }
}

package org.lorvavex.app.data

import io.socket.client.Ack
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Транспорт клиента: Socket.IO к бэку. Команды уходят через emit, ответ приходит в ack.
 */
class SocketClient {

    /** Нажатие кнопки бота: emit `bot_press`, ответ берётся из ack. */
    suspend fun botPress(messageId: String, buttonId: String): BotPressAnswer {
        // Without a socket, report failure with no error text instead of waiting for an ack that
        // cannot arrive.
        val s = socket ?: return BotPressAnswer(false, null)
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { cont ->
                s.emit(
                    "bot_press",
                    JSONObject(mapOf("messageId" to messageId, "buttonId" to buttonId)),
                    Ack { args ->
                        val o = obj(args)
                        // A missing or non-object ack payload counts as not ok, with no error
                        // text.
                        val answer = BotPressAnswer(
                            o != null && o.optBoolean("ok", false),
                            if (o != null) text(o, "error") else null,
                        )
                        // Resuming an already resumed continuation throws, so a repeated ack is
                        // ignored once the first answer is delivered.
                        if (cont.isActive) cont.resume(answer)
                    },
                )
            }
        }
    }

    private fun retryLater(pause: Long) {
        scope.launch {
            delay(pause)
            wake.trySend(Unit)
        }
    }

    private fun scheduleRetry(token: String, pause: Long) {
        scope.launch {
            delay(pause)
            // Переподключаемся, только если приложение на переднем плане и токен не сменился.
            if (!foreground) return@launch
            if (tokens.current() != token) return@launch
            connect(token)
        }
    }

    suspend fun watchAccount(owners: Flow<String?>) {
        var known = false
        var previous: String? = null
        owners.collect { s ->
            owner = s
            // Смена владельца учитывается только после первого полученного значения.
            adopt(s, known && s != previous)
            known = true
            previous = s
        }
    }
}

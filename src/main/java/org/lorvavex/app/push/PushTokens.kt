package org.lorvavex.app.push

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.TokenStore
import org.lorvavex.app.design.AppLocale

/**
 * Declared at top level so the process holds one DataStore for the "push" file.
 */
internal val Context.pushStore: DataStore<Preferences> by preferencesDataStore(name = "push")

/**
 * Регистрация FCM-токена устройства на бэкенде.
 */
class PushTokens(private val context: Context, private val tokens: TokenStore, private val api: Api) {
    private val key = stringPreferencesKey("fcmToken")
    private val mutex = Mutex()

    suspend fun remember(token: String) {
        context.pushStore.edit { it[key] = token }
    }

    suspend fun current(): String? = context.pushStore.data.first()[key]

    private suspend fun forget() {
        context.pushStore.edit { it.remove(key) }
    }

    /**
     * Флаг отложенной отвязки токена. Хранится в DataStore, чтобы повтор удаления токена у Google
     * пережил перезапуск процесса.
     */
    internal val releasePendingKey = booleanPreferencesKey(
        "releasePending"
    )

    private suspend fun releasePending(): Boolean =
        context.pushStore.data.first()[releasePendingKey] == true

    private suspend fun setReleasePending(value: Boolean) {
        context.pushStore.edit {
            // false removes the key; a missing key reads as false in releasePending.
            if (value) it[releasePendingKey] = true else it.remove(releasePendingKey)
        }
    }

    /** Регистрирует текущий токен, сам доставая его из FCM, если локального ещё нет. */
    suspend fun registerIfPossible(): Unit = mutex.withLock {
        // A pending release is completed first, under the same lock, so a token being deleted at
        // Google is not fetched and registered at the same time.
        finishRelease()
        // The stored token wins; otherwise FCM is asked with a 15 s cap. A timeout or failed fetch
        // gives null and registration just returns.
        val token = current() ?: withTimeoutOrNull(FETCH_TIMEOUT_MS) { fetchFromFirebase() }
            ?.also { remember(it) } ?: return
        // The backend call needs a token in TokenStore; a freshly fetched FCM token is still
        // remembered for a later call.
        val hasToken = tokens.current() != null
        if (!hasToken) return
        // Backend failures are only logged, never passed to the caller.
        runCatching { api.registerDevice(token, AppLocale.code(context)) }
            .onFailure { Log.w(TAG, "токен не привязался: ${it.message}") }
    }

    /** Пере-регистрация на бэкенде. */
    suspend fun reregister() = registerIfPossible()

    /**
     * Помечает отложенную отвязку, при [serverToo] отвязывает токен на сервере и снимает его локально;
     * удаление токена у Google доделывает [finishPendingRelease].
     */
    suspend fun beginRelease(serverToo: Boolean) {
        // Set before anything else, so if the process dies mid-release the Google deletion is
        // still retried by finishRelease.
        setReleasePending(true)
        val token = current()
        if (serverToo && token != null) {
            // A timeout and an exception both give ok == false; either way the local token is
            // dropped below.
            val ok = withTimeoutOrNull(SERVER_TIMEOUT_MS) {
                runCatching { api.unregisterDevice(token) }
            }?.isSuccess == true
            if (!ok) Log.w(TAG, "сервер не услышал отвязку — сотрём токен у Google")
        }
        forget()
    }

    /**
     * Довершить отложенное удаление push-токена у Google.
     *
     * Берёт [mutex], как и [registerIfPossible], чтобы удаление и регистрация шли строго по очереди.
     *
     * Флаг [releasePendingKey] снимается только когда Google подтвердил удаление — одиночный сбой не
     * теряет повтор.
     */
    suspend fun finishPendingRelease() {
        val released = mutex.withLock { finishRelease() }
        // registerIfPossible runs after the lock is released: Mutex is not reentrant, so calling
        // it inside withLock would suspend forever.
        if (!released) return
        // Токен стёрли у Google — регистрируем новый, только если в TokenStore есть токен.
        if (tokens.current() != null) registerIfPossible()
    }

    /**
     * Если отвязка отложена, стирает FCM-токен у Google, затем локальный токен и отметку pending.
     * Возвращает true, только если всё это прошло.
     */
    private suspend fun finishRelease(): Boolean {
        if (!releasePending()) return false
        if (!deleteFromFirebase()) return false
        forget()
        // Cleared last: a crash between the steps leaves the flag set and the deletion is retried.
        setReleasePending(false)
        return true
    }

    /**
     * Удаляет FCM-токен у Google с потолком [DELETE_TIMEOUT_MS]. Если Firebase недоступен, удаление
     * считается выполненным.
     */
    private suspend fun deleteFromFirebase(): Boolean {
        val client = runCatching { FirebaseMessaging.getInstance() }.getOrNull() ?: return true
        val deleted = withTimeoutOrNull(DELETE_TIMEOUT_MS) {
            // isActive keeps a listener that fires after the 20 s timeout, or the failure path,
            // from resuming a wait that is already over.
            kotlinx.coroutines.suspendCancellableCoroutine<Boolean> { cont ->
                runCatching {
                    client.deleteToken().addOnCompleteListener { task ->
                        if (cont.isActive) cont.resume(task.isSuccessful)
                    }
                }.onFailure {
                    if (cont.isActive) cont.resume(false)
                }
            }
        } == true
        if (!deleted) Log.i(
            TAG, "токен у Google не стёрся — попробуем при следующем запуске"
        )
        return deleted
    }

    private suspend fun fetchFromFirebase(): String? =
        kotlinx.coroutines.suspendCancellableCoroutine { cont ->
            runCatching {
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    cont.resume(if (task.isSuccessful) task.result else null)
                }
            }.onFailure { Log.i(TAG, "Firebase недоступен: ${it.message}"); cont.resume(null) }
        }

    private companion object {
        const val TAG = "PushTokens"

        /**
         * Потолок ожидания удаления токена у Google; [finishRelease] вызывается под [mutex], поэтому
         * повисший delete не держит замок дольше этого.
         */
        const val DELETE_TIMEOUT_MS = 20_000L

        /** Отвязка на сервере — короткая; не услышал быстро, токен всё равно снимем. */
        const val SERVER_TIMEOUT_MS = 5_000L

        /**
         * Потолок на получение токена при регистрации — Firebase не должен повесить
         * [registerIfPossible]. Когда он упёрся, регистрация просто отступает.
         */
        const val FETCH_TIMEOUT_MS = 15_000L
    }
}

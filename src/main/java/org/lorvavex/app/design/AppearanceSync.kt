package org.lorvavex.app.design

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.PreferenceConflict

/**
 * Синхронизирует тему оформления с общим набором настроек [KEY] на сервере.
 * [push] меняет в наборе только поле [FIELD], остальные поля оставляет как были.
 */
class AppearanceSync(
    context: Context,
    private val api: Api,
    private val preferences: AppPreferences,
    private val scope: CoroutineScope,
) {

    private val store =
        context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /** Лишние и пустые поля при разборе не мешают. */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    @Volatile private var owner = ""
    @Volatile private var started = ""
    @Volatile private var applied: Appearance? = null

    private var pending: Job? = null
    /**
     * Pushes run one at a time, so a conflict retry and its remember never interleave with another
     * send.
     */
    private val sending = Mutex()

    /**
     * Пока не знаем, кто вошёл, ничего не делаем. Повторный вызов для того же
     * пользователя ничего не делает.
     */
    suspend fun start(userId: String) {
        // Owner is set before the blank check, so a blank id also turns off onLocalChange and
        // onRemote.
        owner = userId
        if (userId.isBlank()) return
        if (started == userId) return
        started = userId

        val item = try {
            api.preferences()[KEY]
        } catch (failure: Throwable) {
            // Ошибку пишем в лог и выходим, ничего не отправляя; следующий start попробует снова
            Log.w(TAG, "оформление не забрали: ${failure.message}")
            if (started == userId) started = ""
            return
        }

        val value = item?.value
        if (item != null && value != null) {
            remember(value, item.version)
            applyTheme(value)
            return
        }

        // На сервере ещё ничего не лежит, скинем своё без версии.
        push(preferences.appearance.first(), version = null)
    }

    /**
     * Локальный выбор.
     */
    fun onLocalChange(appearance: Appearance) {
        if (owner.isBlank()) return

        // A theme set by applyTheme comes back here once as a local change; that one echo is
        // dropped so it is never pushed back to the server.
        if (applied == appearance) {
            applied = null
            return
        }

        // Debounce: each change cancels the previous wait, so only the last choice within QUIET_MS
        // is sent.
        pending?.cancel()
        pending = scope.launch {
            delay(QUIET_MS)
            push(appearance, savedVersion())
        }
    }

    /**
     * Пришла правка из другого окна. Тема там могла смениться, тогда следуем за ней.
     */
    fun onRemote(key: String, value: JsonObject?, version: Int) {
        if (key != KEY || owner.isBlank()) return

        if (value == null) {
            // Запись удалили: забываем сохранённое и возвращаемся к тёмной теме.
            forget()
            // Marks Dark as applied so the local change it triggers is not pushed back.
            applied = Appearance.Dark
            scope.launch { preferences.setAppearance(Appearance.Dark) }
            return
        }

        // Берём только более новую версию, чем сохранённая.
        val known = savedVersion() ?: NO_VERSION
        // With nothing saved, known is NO_VERSION, so any version above -1 is taken; equal or
        // older versions are ignored.
        if (version <= known) return

        remember(value, version)
        scope.launch { applyTheme(value) }
    }

    /**
     * Сбрасываем сессию при выходе.
     */
    fun stop() {
        pending?.cancel()
        pending = null
        owner = ""
        started = ""
        applied = null
    }

    private suspend fun applyTheme(value: JsonObject) {
        // A missing or non-primitive theme field leaves the current theme unchanged.
        val stored = runCatching { value[FIELD]?.jsonPrimitive?.content }.getOrNull() ?: return
        val mine = Appearance.of(stored)
        applied = mine
        preferences.setAppearance(mine)
    }

    internal suspend fun push(appearance: Appearance, version: Int? = null) =
        sending.withLock {
            // Merging onto the saved value keeps other fields: {"a":1,"theme":"x"} with id "y"
            // becomes {"a":1,"theme":"y"}.
            val merged = withTheme(savedValue(), appearance)

            try {
                val returned = api.putPreference(KEY, merged, version)
                remember(merged, returned)
            } catch (conflict: PreferenceConflict) {
                // Конфликт версий: кладём тему поверх текущего значения с сервера
                // и пробуем ещё раз с его версией.
                val current = conflict.current
                // Null current gives an object with only the theme field, e.g. {"theme": id}.
                val retried = withTheme(current?.value, appearance)

                runCatching { api.putPreference(KEY, retried, version = current?.version) }
                    .onSuccess { remember(retried, it) }
                    .onFailure { Log.w(TAG, "оформление не записали: ${it.message}") }
            } catch (failure: Exception) {
                Log.w(TAG, "оформление не записали: ${failure.message}")
            }
        }

    private fun withTheme(current: JsonObject?, appearance: Appearance): JsonObject =
        JsonObject(current.orEmpty() + (FIELD to JsonPrimitive(appearance.id)))

    private fun remember(value: JsonObject, version: Int) {
        store.edit()
            .putString(valueKey(), value.toString())
            .putInt(versionKey(), version)
            .apply()
    }

    /** Стираем сохранённые значение и версию. */
    private fun forget() {
        store.edit().remove(valueKey()).remove(versionKey()).apply()
    }

    private fun savedValue(): JsonObject? {
        val raw = store.getString(valueKey(), null) ?: return null
        return runCatching { json.parseToJsonElement(raw) as JsonObject }.getOrNull()
    }

    /**
     * A stored version of -1 reads as no version.
     */
    private fun savedVersion(): Int? = store.getInt(versionKey(), NO_VERSION).takeIf { it != NO_VERSION }

    /**
     * Keys include owner, so each user keeps their own value and version.
     */
    private fun valueKey(): String = "sync.$owner.$KEY.value"
    private fun versionKey(): String = "sync.$owner.$KEY.version"

    private companion object {
        /** Ключ набора настроек с оформлением. */
        const val KEY = "appearance"

        /** Поле с [Appearance.id] внутри набора. */
        const val FIELD = "theme"

        /** Пауза перед отправкой локальной смены темы. */
        const val QUIET_MS = 800L

        const val TAG = "AppearanceSync"
        const val STORE = "appearance_sync"
        const val NO_VERSION = -1
    }
}

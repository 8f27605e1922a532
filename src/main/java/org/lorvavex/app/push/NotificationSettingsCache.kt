/*
 * Keeps a per-user snapshot of notification settings, stored as JSON with an optional version
 * number, in private shared preferences keyed by user id. remember writes the snapshot, its
 * version and the owner marker in one edit. forget clears one user's keys and drops the owner only
 * if it matches that user. cached reads whichever user wrote last and parses that snapshot, or
 * parses an empty object when there is none.
 */
package org.lorvavex.app.push

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.lorvavex.app.ui.settings.NotificationSettings
import org.lorvavex.app.ui.settings.NotificationSettingsStore

/** Кэш настроек уведомлений для каждого пользователя. */
object NotificationSettingsCache {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /**
     * -1 marks an absent version, so a stored version of -1 reads back as null.
     */
    private const val NO_VERSION = -1

    // Между аккаунтами значения и версии не смешиваются: для каждого user_id
    // свой слепок. Здесь хранится, чей слепок записан последним.
    private const val OWNER = "last_owner"

    private fun store(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("notif_sync", Context.MODE_PRIVATE)

    fun cached(context: Context): NotificationSettings {
        val owner = store(context).getString(OWNER, null).orEmpty()
        // Слепка нет: разбираем пустой объект.
        val value = value(context, owner) ?: return NotificationSettingsStore.parse(JsonObject(emptyMap()))
        return NotificationSettingsStore.parse(value)
    }

    fun value(context: Context, userId: String): JsonObject? {
        val raw = store(context).getString(valueKey(userId), null) ?: return null
        // Malformed JSON or a non-object value yields null instead of throwing.
        return runCatching { json.parseToJsonElement(raw) as JsonObject }.getOrNull()
    }

    fun version(context: Context, userId: String): Int? =
        store(context).getInt(versionKey(userId), NO_VERSION).takeUnless { it == NO_VERSION }

    fun remember(context: Context, userId: String, value: JsonObject, version: Int?) {
        val prefs = store(context).edit()
        prefs.putString(valueKey(userId), value.toString())
        val key = versionKey(userId)
        // A null version removes any older one, so version() then returns null instead of a stale
        // number.
        if (version == null) prefs.remove(key) else prefs.putInt(key, version)
        prefs.putString(OWNER, userId)
        prefs.apply()
    }

    // Удаляет слепок пользователя; если он был последним, забывает и владельца.
    fun forget(context: Context, userId: String) {
        val prefs = store(context)
        val edit = prefs.edit()
        edit.remove(valueKey(userId))
        edit.remove(versionKey(userId))
        // The owner is read from the stored preferences before this edit is applied, so it
        // reflects the last committed writer.
        if (prefs.getString(OWNER, null) == userId) edit.remove(OWNER)
        edit.apply()
    }

    private fun valueKey(userId: String) = "sync.$userId.notifications.value"

    private fun versionKey(userId: String) = "sync.$userId.notifications.version"
}

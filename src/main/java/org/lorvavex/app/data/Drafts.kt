package org.lorvavex.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

private val Context.draftStore: DataStore<Preferences> by preferencesDataStore(name = "drafts")

/**
 * Local composer drafts: typed text kept per chat.
 *
 * Scoped by the signed-in user id so drafts never leak across accounts sharing a device. Drafts
 * stored under the legacy unscoped keys are adopted by [migrateLegacy].
 */
class Drafts(private val context: Context, private val tokens: TokenStore) {

    private fun key(owner: String, chatId: String) =
        stringPreferencesKey("draft:$owner:$chatId")

    /**
     * chatId → draft text for the currently signed-in user. Emits an empty map while signed out
     * so another account's leftover drafts are never shown.
     */
    val all: Flow<Map<String, String>> =
        combine(context.draftStore.data, tokens.userId) { prefs, owner ->
            if (owner.isNullOrBlank()) {
                emptyMap()
            } else {
                val prefix = "draft:$owner:"
                // The trailing colon keeps owners with a shared prefix apart: "draft:ab:" never
                // matches "draft:abc:7".
                prefs.asMap()
                    .filterKeys { it.name.startsWith(prefix) }
                    .mapKeys { (k, _) -> k.name.removePrefix(prefix) }
                    .mapValues { (_, v) -> (v as? String).orEmpty() }
                    .filter { it.value.isNotBlank() }
            }
        }

    /** Save (or clear, when blank) the draft for one chat, scoped to the current user. */
    suspend fun set(chatId: String, text: String) {
        val owner = tokens.currentUserId()
        // While signed out nothing is written, so no draft is stored without an owner.
        if (owner.isNullOrBlank()) return
        context.draftStore.edit { prefs ->
            if (text.isBlank()) prefs.remove(key(owner, chatId)) else prefs[key(owner, chatId)] = text
        }
    }

    // A blank text makes set remove the key rather than store an empty string.
    suspend fun clear(chatId: String) = set(chatId, "")

    /**
     * Adoption of drafts written before per-user scoping: legacy keys are the bare
     * `draft:<chatId>` (exactly one segment after the prefix, no `:`). Copy them to the current
     * user's scoped keys and drop the legacy ones.
     */
    suspend fun migrateLegacy() {
        val owner = tokens.currentUserId()
        context.draftStore.edit { prefs ->
            val legacy = prefs.asMap().keys.filter {
                // Scoped keys always have a colon after "draft:", so only bare "draft:<chatId>"
                // keys pass this test.
                val rest = it.name.removePrefix("draft:")
                it.name.startsWith("draft:") && !rest.contains(':')
            }
            for (k in legacy) {
                val chatId = k.name.removePrefix("draft:")
                val text = prefs[k] as? String
                // Legacy keys are removed even when signed out or blank, so such drafts are
                // discarded rather than kept.
                prefs.remove(k)
                if (!owner.isNullOrBlank() && !text.isNullOrBlank()) {
                    prefs[key(owner, chatId)] = text
                }
            }
        }
    }

    /** Drop every stored draft (all users). */
    suspend fun clearAll() {
        // Wipes the whole "drafts" store, every owner's keys and legacy ones alike.
        context.draftStore.edit { it.clear() }
    }
}

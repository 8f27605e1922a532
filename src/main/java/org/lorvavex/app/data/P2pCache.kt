/*
 * Holds the current account's "direct connection" privacy rule in memory and in private
 * SharedPreferences, paired with the account that owns it. attach loads the stored pair and
 * enables disk writes; before it runs, save updates memory only. refresh pulls rules from the Api,
 * and stale and changed record invalidations and local edits through two counters. rule() answers
 * only after a network confirmation since the last stale(), while lastKnown() answers regardless.
 */
package org.lorvavex.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Правило «прямое соединение» текущего аккаунта: в памяти и в настройках.
 */
object P2pCache {

    private val owner = MutableStateFlow<String?>(null)

    var account: String?
        get() = owner.value
        set(value) { owner.value = value }

    val accountFlow: StateFlow<String?> = owner.asStateFlow()

    const val KEY = "p2p"
    private const val TAG = "P2pCache"

    // Пара (аккаунт → правило) в одной ссылке — читается атомарно.
    @Volatile private var memo: Pair<String, PrivacyRule>? = null

    private const val PREFS = "p2p_rule"
    private const val KEY_OWNER = "owner"
    private const val KEY_RULE = "rule"

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false;      coerceInputValues = true }

    @Volatile private var prefs: SharedPreferences? = null

    /**
     * Поднимает сохранённое правило с диска в память.
     */
    fun attach(context: Context) {
        // The check is repeated inside the lock so that concurrent callers load the preferences
        // only once.
        if (prefs != null) return
        synchronized(this) {
            if (prefs != null) return
            val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val u = p.getString(KEY_OWNER, null)
            val r = p.getString(KEY_RULE, null)?.let {
                runCatching { json.decodeFromString(PrivacyRule.serializer(), it) }.getOrNull()
            }
            // If the owner is missing or the rule fails to decode, memo stays unset rather than
            // half-filled.
            if (u != null && r != null) memo = u to r
            prefs = p
        }
    }

    fun rule(): PrivacyRule? {
        if (!current) return null
        return lastKnown()
    }

    /** То же, что rule(), но без проверки, подтверждено ли правило сетью. */
    fun lastKnown(): PrivacyRule? {
        val u = account ?: return null
        val m = memo ?: return null
        // A rule saved for another account is ignored: with memo owned by A and account switched
        // to B, this returns null.
        return if (m.first == u) m.second else null
    }

    /** Подтверждено ли правило сетью после последнего сброса. */
    @Volatile private var current = false

    private var drops = 0
    private var changes = 0

    /** Помечает правило устаревшим. */
    fun stale() {
        synchronized(this) { drops++; current = false }
    }

    suspend fun refresh(api: Api) {
        val u = account ?: return
        // Счётчики снимаются до запроса: сброс за время запроса отменяет ответ,
        // локальное изменение отменяет только запись.
        val (e, s) = synchronized(this) { drops to changes }
        val read = runCatching { api.privacyRules() }
            .onFailure { Log.w(TAG, "правило «прямое соединение» не прочитано: ${it.message}") }
            .getOrNull() ?: return
        // When the response has no entry under KEY, the item's default value is assumed.
        val rule = read[KEY] ?: PrivacyRule(PrivacyItem.P2P.default)
        synchronized(this) {
            // If the account switched during the request, or stale() ran meanwhile, the whole
            // answer is dropped. A local change only skips the save, so the newer local rule
            // survives and is still marked current.
            if (account != u) return
            if (drops != e) return
            if (changes == s) save(u, rule)
            current = true
        }
    }

    fun changed(key: String, rule: PrivacyRule?) {
        if (key != KEY) return
        val u = account ?: return
        // A null rule is not stored; it only marks the cached one stale until the next refresh.
        if (rule == null) return stale()
        synchronized(this) {
            changes++
            save(u, rule)
        }
    }

    private fun save(owner: String, rule: PrivacyRule) {
        memo = owner to rule
        prefs?.edit()
            ?.putString(KEY_OWNER, owner)
            ?.putString(KEY_RULE, json.encodeToString(PrivacyRule.serializer(), rule))
            ?.apply()
    }
}

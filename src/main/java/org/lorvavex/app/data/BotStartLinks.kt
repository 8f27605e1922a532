/*
 * Holds one shared, observable map of pending bot start parameters; set adds or replaces a chat's
 * entry, clear drops it, reset empties everything.
 */
package org.lorvavex.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Pending `/start <param>` values for bots, keyed by the bot's chat_id.
object BotStartLinks {
    private val _params = MutableStateFlow<Map<String, String>>(emptyMap())
    val params: StateFlow<Map<String, String>> = _params.asStateFlow()

    fun set(chatId: String, param: String) {
        // A new map is assigned so collectors of params get a new value, and calling set again for
        // the same chatId replaces its earlier param.
        _params.value = _params.value + (chatId to param)
    }

    fun clear(chatId: String) {
        _params.value = _params.value - chatId
    }

    fun reset() {
        _params.value = emptyMap()
    }
}

package org.lorvavex.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * Последние денежные настройки и баланс из сокета ([SocketEvent.Config], [SocketEvent.Balance]).
 * Сервер этого приложения таких событий не шлёт, так что значения остаются null.
 */
internal object MoneyCache {
    private val _config = MutableStateFlow<JsonObject?>(null)
    val config: StateFlow<JsonObject?> = _config.asStateFlow()

    private val _balance = MutableStateFlow<Long?>(null)
    val balance: StateFlow<Long?> = _balance.asStateFlow()

    fun readConfig(config: JsonObject) { _config.value = config }

    fun readBalance(balance: Long) { _balance.value = balance }
}

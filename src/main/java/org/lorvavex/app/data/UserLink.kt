package org.lorvavex.app.data

/**
 * Ссылка на пользователя в разобранном виде.
 */
data class UserLink(
    val username: String,
    val start: String? = null,
    val addTo: BotAddLink? = null,
    val miniApp: Boolean = false,
    val appShort: String? = null,
    val startApp: String? = null,
)

package org.lorvavex.app.ui.newchat

/**
 * Состояние проверки имени нового канала.
 */
sealed interface NewChannelName {
    /**
     * These states carry no data, so each is a single shared instance.
     */
    data object Idle : NewChannelName
    data object Checking : NewChannelName
    data object Available : NewChannelName

    /**
     * Имя не пойдёт. [code] и [reason] могут отсутствовать.
     */
    data class Problem(val code: String?, val reason: String?) : NewChannelName
}

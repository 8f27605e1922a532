/*
 * Link loading state: nothing yet, loading, a ready URL, or failure.
 */
package org.lorvavex.app.ui.chats

sealed interface LinkState {
    data object None : LinkState
    data object Loading : LinkState
    data class Ready(val url: String) : LinkState
    data object Failed : LinkState
}

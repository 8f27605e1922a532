package org.lorvavex.app.ui.chats

/** Where the name check stands. */
sealed interface NameStatus {
    data object Idle : NameStatus
    data object Checking : NameStatus
    data object Available : NameStatus
    /**
     * Only this state carries data: the text describing the problem.
     */
    data class Problem(val text: String) : NameStatus
}

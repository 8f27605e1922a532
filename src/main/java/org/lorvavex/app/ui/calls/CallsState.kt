package org.lorvavex.app.ui.calls

/** UI state for the Calls screen. */
data class CallsState(
    val meId: String = "",
    val calls: List<CallItem> = emptyList(),
    val loading: Boolean = true,
    val loadFailed: Boolean = false,
    val error: String? = null,
    val search: String = "",
    val filter: CallFilter = CallFilter.All,
    val favorites: Set<String> = emptySet(),
    val byPhone: Set<String> = emptySet(),
    val lookingUpPhone: Boolean = false,
    val missedSeenAt: Long = 0L,
    val refreshing: Boolean = false,
)

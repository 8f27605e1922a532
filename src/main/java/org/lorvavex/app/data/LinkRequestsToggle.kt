package org.lorvavex.app.data

/**
 * State of a link's request-mode toggle.
 */
data class LinkRequestsToggle(
    val shown: Boolean,
    /** The switch's position. */
    val checked: Boolean,
    val enabled: Boolean,
    /** Whether request mode hides the member limit row. */
    val hidesLimit: Boolean,
    /** Which note to show under the toggle, if any. */
    val note: LinkRequestsNote?,
)

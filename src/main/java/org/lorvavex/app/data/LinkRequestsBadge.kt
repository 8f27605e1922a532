package org.lorvavex.app.data

/**
 * Whether the link is in request mode, and how many requests are pending.
 */
data class LinkRequestsBadge(val byRequest: Boolean, val pending: Int)

/*
 * Serializable wrapper holding a list of per-channel pending join-request counts.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * A missing counts field decodes as an empty list.
 */
@Serializable
data class JoinRequestCounts(val counts: List<JoinRequestCount> = emptyList())

package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Wire model for one channel's pending join-request count.
 */
@Serializable
data class JoinRequestCount(val chatId: String, val pending: Int = 0)

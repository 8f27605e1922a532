package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Per-message comment + read counters. */
@Serializable
data class MessageCounts(val comments: Int = 0, val readBy: Int = 0)

/*
 * Describes one bot as a serializable record; only id must be present when decoding.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from input take these defaults, such as status "active" and delivery "none".
 */
@Serializable
data class MyBot(
    val id: String,
    val username: String = "",
    val name: String = "",
    val avatar: String? = null,
    val status: String = "active",
    val restoreUntil: String? = null,
    val hasKey: Boolean = false,
    val delivery: String = "none",
)

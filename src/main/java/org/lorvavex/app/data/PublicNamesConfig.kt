/*
 * Serializable handle settings, with defaults used for any fields that are absent when it is
 * decoded.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicNamesConfig(
    val min: Int = 5,
    val max: Int = 32,
    val pattern: String? = null,
    val reserved: List<String> = emptyList(),
    val renamesPer30Days: Int = 3,
    val holdDays: Int = 30,
)

/*
 * Serializable pair of optional error text and current preference item, both null when absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PreferenceConflictBody(
    val error: String? = null,
    val current: PreferenceItem? = null,
)

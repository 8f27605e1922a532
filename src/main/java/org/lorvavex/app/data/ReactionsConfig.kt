/*
 * Serializable settings with a per-person reaction count, defaulting to three.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReactionsConfig(
    val perPerson: Int = 3
)

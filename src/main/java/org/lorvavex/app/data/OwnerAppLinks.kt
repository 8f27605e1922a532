/*
 * Serializable pair of strings, app and startapp, both defaulting to empty when absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OwnerAppLinks(
    val app: String = "",
    val startapp: String = "",
)

/*
 * Serializable join request; absent requestedAt or via fields decode as null defaults.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class JoinRequestItem(
    val id: String,
    val requestedAt: String? = null,
    val user: JoinRequestPerson,
    val via: JoinRequestVia? = null,
)

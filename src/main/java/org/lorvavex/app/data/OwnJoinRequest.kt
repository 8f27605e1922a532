package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Own access request; [declined] when the status is "declined". */
@Serializable
data class OwnJoinRequest(
    val status: String = "pending",
    val requestedAt: String? = null,
    val retryAt: String? = null
) { val declined: Boolean get() = status == "declined" }

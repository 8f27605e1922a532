package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Estado de la consulta del código QR. */
@Serializable
data class QrStatus(
    val status: String = "waiting",
    val token: String? = null,
    val user: User? = null,
)

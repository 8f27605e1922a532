package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Kullanıcı adı müsaitlik kontrolü sonucu.
 */
@Serializable
data class NameCheck(
    val available: Boolean = false,
    val publicName: String? = null,
    val code: String? = null,
    val reason: String? = null,
)

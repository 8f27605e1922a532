/*
 * Serializable chat access settings; each field has a default, so decoding works when keys are
 * missing.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChatAccess(
    val chatId: String = "",
    val joinByRequest: Boolean = false,
    val protectContent: Boolean = false
)

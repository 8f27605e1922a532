/*
 * Each field has a default, so missing JSON keys decode as empty or zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MiniAppPreview(
    val id: String = "",
    val url: String = "",
    val width: Int = 0,
    val height: Int = 0
)

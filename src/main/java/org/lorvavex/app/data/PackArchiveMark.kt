/*
 * Serializable pairing of an id with an archived flag, which decodes as false when the field is
 * absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PackArchiveMark(
    val id: String,
    val archived: Boolean = false,
)

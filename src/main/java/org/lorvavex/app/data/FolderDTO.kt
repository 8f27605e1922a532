/*
 * Serializable folder record: optional id, name, icon key defaulting to "folder", and chat ids.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FolderDTO(
    val id: String? = null,
    val name: String,
    val icon: String = "folder",
    val chatIds: List<String> = emptyList()
)

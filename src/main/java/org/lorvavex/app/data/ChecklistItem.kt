/*
 * Serializable checklist entry whose completion is derived from who marked it, not stored as a
 * flag.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistItem(
    val id: String,
    val text: String,
    val position: Int = 0,
    val addedById: String? = null,
    val doneById: String? = null,
    val doneAt: String? = null,
) {
    /**
     * Done exactly when doneById is set; doneAt plays no part here.
     */
    val done: Boolean get() = doneById != null
}

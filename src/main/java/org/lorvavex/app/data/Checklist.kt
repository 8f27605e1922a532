package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Un checklist con sus items y dos flags de permisos para los demas:
 * "Otros pueden anadir" y "Otros pueden marcar". Por defecto se crea
 * abierto para todos.
 */
@Serializable
data class Checklist(
    val id: String,
    val title: String,
    /** Otros pueden agregar items. Por defecto true. */
    val othersCanAdd: Boolean = true,
    /** Otros pueden marcar items. Por defecto true. */
    val othersCanCheck: Boolean = true,
    val items: List<ChecklistItem> = emptyList(),
)

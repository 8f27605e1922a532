package org.lorvavex.app.data

import kotlinx.serialization.Serializable

// Odpowiedź serwera, gdy zasób nie został znaleziony; wszystkie pola opcjonalne.
@Serializable
data class NotFoundAnswer(
    val code: String? = null,
    val error: String? = null,
    val movedTo: String? = null,
)

package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** `{ "error": "..." }` error body shape. */
@Serializable data class ErrorResponse(val error: String? = null)

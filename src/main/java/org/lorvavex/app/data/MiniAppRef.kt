package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Ссылка на mini app: чем его открыть и как подписать. */
@Serializable
data class MiniAppRef(
    val id: String,
    val shortName: String,
    val name: String,
    val domain: String = "",
    val verified: Boolean = false,
) {
    /** Без id или имени ссылку не открыть. */
    val valid: Boolean get() = id.isNotBlank() && name.isNotBlank()
}

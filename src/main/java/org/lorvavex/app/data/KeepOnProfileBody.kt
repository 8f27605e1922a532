package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/** Request body carrying the keep-on-profile flag. */
@Serializable
internal data class KeepOnProfileBody(
    val keepOnProfile: Boolean,
)

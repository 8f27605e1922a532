package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * İsim çözme cevabı.
 */
@Serializable
data class NameResolveAnswer(
    val kind: String? = null,
    val channel: PublicChannelCard? = null,
    val username: String? = null,
)

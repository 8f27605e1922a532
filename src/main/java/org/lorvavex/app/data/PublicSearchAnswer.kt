/*
 * Serializable list of channel cards; an absent channels field decodes as an empty list.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicSearchAnswer(
    val channels: List<PublicChannelCard> = emptyList()
)

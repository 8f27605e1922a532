/*
 * Holds a channel's public profile as a serializable record, with defaults for optional fields,
 * and derives the link to show for it.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicChannelCard(
    val id: String,
    val name: String? = null,
    val publicName: String,
    val publicUrl: String? = null,
    val about: String? = null,
    val avatar: String? = null,
    val isVerified: Boolean = false,
    val subscriberCount: Int = 0,
    val alreadyMember: Boolean = false,
    val banned: Boolean = false,
    val protectContent: Boolean = false,
) {
    /**
     * Uses publicUrl unless it is null or blank (for example "  "), in which case it falls back to
     * publicChannelUrl(publicName).
     */
    val url: String
        get() = publicUrl?.takeIf { it.isNotBlank() } ?: publicChannelUrl(publicName)
}

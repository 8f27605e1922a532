package org.lorvavex.app.data

/**
 * A channel's reaction rules.
 */
data class ChannelReactionPolicy(
    val enabled: Boolean,
    val allowed: List<String>,
    val maxKinds: Int,
) {
    /** True when the channel lets reactors choose any emoji at all. */
    val anyEmoji: Boolean get() = allowed.isEmpty()
}

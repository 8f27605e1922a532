/*
 * Decides from the rule alone whether a peer may connect directly. A per-peer "never" wins first.
 * Chat exception lists or an unrecognized value yield null as undecidable.
 */
package org.lorvavex.app.data

object P2pDecision {
    /** null — по правилу локально не решить. */
    fun local(rule: PrivacyRule?, peerId: String): Boolean? {
        rule ?: return null
        if (peerId in rule.never) return false
        if (rule.neverChats.isNotEmpty()) return null
        if (peerId in rule.always) return true
        return when (rule.value) {
            "everybody" -> true
            "nobody" -> if (rule.alwaysChats.isNotEmpty()) null else false
            else -> null
        }
    }
}

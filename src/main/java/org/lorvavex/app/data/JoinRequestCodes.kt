/*
 * Maps join-request error codes to Android string resource ids for display. A code found in the
 * shared table resolves directly, whatever the chat kind. A code with a channel/group pair picks
 * one string by kind. Any other code falls through to InviteCodes.
 */
package org.lorvavex.app.data

import org.lorvavex.app.R

object JoinRequestCodes {
    private val shared = mapOf(
        "join_request_rate" to R.string.joinreq_code_rate,
        "join_request_too_many" to R.string.joinreq_code_too_many,
        "join_requests_full" to R.string.joinreq_code_full,
        "join_request_declined" to R.string.joinreq_code_declined,
        "join_request_gone" to R.string.joinreq_code_gone,
        "join_requests_public" to R.string.joinreq_code_public,
        "invite_requests_limit" to R.string.joinreq_code_requests_limit,
        "requests_disabled" to R.string.joinreq_code_disabled,
        "protect_disabled" to R.string.protect_code_disabled,
    )

    /** Пара строк: для канала и для группы. */
    private val byKind = mapOf(
        "join_request_required" to (R.string.joinreq_code_required_channel to R.string.joinreq_code_required_group),
    )

    /**
     * Rebuilt on every access; it lists only codes resolved here, not those InviteCodes knows.
     */
    val codes: Set<String> get() = shared.keys + byKind.keys

    /** Неизвестные здесь коды ищутся в InviteCodes. */
    fun res(code: String?, kind: InviteChatKind): Int? {
        // A null code yields null without consulting InviteCodes.
        if (code == null) return null
        shared[code]?.let { return it }
        // Group takes the second string of the pair; any other kind takes the channel one.
        byKind[code]?.let { (c, g) -> return if (kind == InviteChatKind.Group) g else c }
        return InviteCodes.res(code, kind)
    }
}

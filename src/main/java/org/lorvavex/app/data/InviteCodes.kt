package org.lorvavex.app.data

import org.lorvavex.app.R

// Maps an invite error code to its string resource. Some codes have separate channel and
// group wording, chosen by the chat kind. Returns null for a null or unknown code.
object InviteCodes {
    /**
     * Codes with one wording for every chat kind.
     */
    private val shared = mapOf(
        "invite_not_found" to R.string.invcode_invite_not_found,
        "invite_name_too_long" to R.string.invcode_invite_name_too_long,
        "invite_expire_past" to R.string.invcode_invite_expire_past,
        "invite_expire_too_far" to R.string.invcode_invite_expire_too_far,
        "invite_limit_range" to R.string.invcode_invite_limit_range,
        "invite_too_many" to R.string.invcode_invite_too_many,
        "invite_primary" to R.string.invcode_invite_primary,
        "invite_revoked" to R.string.invcode_invite_revoked,
        "invite_still_active" to R.string.invcode_invite_still_active,
        "invite_inactive" to R.string.invcode_invite_inactive,
        "invite_rate" to R.string.invcode_invite_rate,
        "links_frozen" to R.string.invcode_links_frozen,
        "links_wrong_chat" to R.string.invcode_links_wrong_chat,
        "links_disabled" to R.string.invcode_links_disabled,
        "too_many_requests" to R.string.invcode_too_many_requests,
    )

    // Codes whose channel/group wording differs: first is the Channel text, second the Group.
    private val byKind = mapOf(
        "admins_only" to (R.string.invcode_admins_only_channel to R.string.invcode_admins_only_group),
        "owner_only" to (R.string.invcode_owner_only_channel to R.string.invcode_owner_only_group),
        "not_found" to (R.string.invcode_not_found_channel to R.string.invcode_not_found_group),
    )

    /**
     * A getter, so the union of both key sets is rebuilt on every read.
     */
    val codes: Set<String> get() = shared.keys + byKind.keys

    fun res(code: String?, kind: InviteChatKind): Int? {
        if (code == null) return null
        // Shared codes are looked up first, so a code present in both maps would take the shared
        // wording.
        shared[code]?.let { return it }
        // Only Group picks the second resource; every other kind, Channel included, gets the
        // first.
        byKind[code]?.let { return if (kind == InviteChatKind.Group) it.second else it.first }
        return null
    }
}

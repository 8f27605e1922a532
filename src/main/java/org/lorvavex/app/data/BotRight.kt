/*
 * Lists the admin rights a bot can be granted, each with its Bot API key, link name, the
 * conversation kinds that allow it, and label resources. Only the place string "channel" selects
 * the channel flag and label; any other string, including an empty one, gets the group side.
 */
package org.lorvavex.app.data

import org.lorvavex.app.R

/**
 * An admin right.
 *
 * Each entry carries the Bot API name for that right ([api]), its link name ([link]),
 * which conversations it can be offered in ([fits]) and its label per place ([title]).
 */
enum class BotRight(
    val api: String,
    val link: String,
    val inGroup: Boolean,
    val inChannel: Boolean,
    val groupTitle: Int,
    val channelTitle: Int,
) {
    PostMessages("can_post_messages", "post_messages", false, true,
        R.string.botg_right_post_messages, R.string.botg_right_post_messages),
    /**
     * ChangeInfo and DeleteMessages have separate group and channel labels; the other entries pass
     * one resource twice, so title gives the same label in both places.
     */
    ChangeInfo("can_change_info", "change_info", true, true,
        R.string.botg_right_change_info_group, R.string.botg_right_change_info_channel),
    EditMessages("can_edit_messages", "edit_messages", false, true,
        R.string.botg_right_edit_messages, R.string.botg_right_edit_messages),
    DeleteMessages("can_delete_messages", "delete_messages", true, true,
        R.string.botg_right_delete_messages_group, R.string.botg_right_delete_messages_channel),
    RestrictMembers("can_restrict_members", "restrict_members", true, false,
        R.string.botg_right_restrict_members, R.string.botg_right_restrict_members),
    InviteUsers("can_invite_users", "invite_users", true, true,
        R.string.botg_right_invite_users, R.string.botg_right_invite_users),
    PinMessages("can_pin_messages", "pin_messages", true, false,
        R.string.botg_right_pin_messages, R.string.botg_right_pin_messages),
    PromoteMembers("can_promote_members", "promote_members", true, true,
        R.string.botg_right_promote_members, R.string.botg_right_promote_members),
    Anonymous("is_anonymous", "anonymous", true, false,
        R.string.botg_right_anonymous, R.string.botg_right_anonymous);

    fun fits(place: String): Boolean = if (place == "channel") inChannel else inGroup

    fun title(place: String): Int = if (place == "channel") channelTitle else groupTitle

    companion object {
        /**
         * This link name belongs to no entry, so no BotRight maps to it.
         */
        const val LINK_MANAGE = "manage_chat"

        /**
         * Keeps declaration order: "channel" yields six entries, and any other place yields the
         * seven group entries.
         */
        fun of(place: String): List<BotRight> = entries.filter { it.fits(place) }
    }
}

/*
 * Turns server refusal codes from bot-management and bot-into-group calls into user-facing
 * strings. The two text functions try three sources in order: a localized resource chosen by code,
 * the non-blank error line the server sent, then the generic connection wording from explain. The
 * lookup functions are plain maps from code strings to string resources. refusalRes and
 * usernameReasonRes return null for unknown input so the caller can fall back, while commandRowRes
 * and deliveryRes always return a default resource.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.ChatBotException
import org.lorvavex.app.design.ServerText
import org.lorvavex.app.ui.common.explain

/** Maps a bot-plane refusal to readable text: a localized line for known codes, a non-blank
 *  server line as-is, else the transport wording. */
fun botRefusalText(context: Context, error: Throwable): String {
    // Only a BotManageException supplies a code; if refusalRes has no entry for it, refusal stays
    // null and the chain below takes over. For example, "too_big" yields the mybots_too_big text,
    // while an unlisted code yields null.
    val refusal = (error as? BotManageException)?.code
        ?.let { code -> refusalRes(code)?.let { context.getString(it) } }
    // takeIf drops a blank server line so an empty message is never shown; any other Throwable
    // skips straight to explain with the connection-failure fallback.
    return refusal
        ?: (error as? BotManageException)?.refusal?.error?.takeIf { it.isNotBlank() }
        ?: error.explain(context, R.string.common_failed_check_connection)
}

/** Localized wording for a bot-plane refusal code, or null to show the raw server text. */
fun refusalRes(code: String): Int? = when (code) {
    "name_empty" -> R.string.mybots_name_empty
    "name_too_long" -> R.string.mybots_name_too_long
    "name_reserved" -> R.string.mybots_reserved
    "text_empty" -> R.string.mybots_text_empty
    "text_reserved" -> R.string.mybots_reserved
    "description_too_long" -> R.string.mybots_text_too_long
    "about_too_long" -> ServerText.codeRes(code)
    "reserved" -> R.string.mybots_reserved
    "unavailable" -> R.string.mybots_unavailable
    "too_many_attempts" -> R.string.mybots_too_many_attempts
    "limit_day" -> R.string.mybots_limit_day
    "limit_total" -> R.string.mybots_limit_total
    "edit_limit" -> R.string.mybots_edit_limit
    "token_limit" -> R.string.mybots_token_limit
    "privacy_url_invalid" -> ServerText.codeRes(code)
    "not_found" -> R.string.mybots_not_found
    "bot_not_active" -> R.string.mybots_frozen
    "bot_off" -> R.string.mybots_frozen
    "p4_disabled" -> ServerText.codeRes(code)
    "key_leak" -> ServerText.codeRes(code)
    "not_image" -> R.string.mybots_not_image
    "too_big" -> R.string.mybots_too_big
    "too_late" -> R.string.mybots_too_late
    "session_required" -> R.string.mybots_session_required
    "password_invalid" -> R.string.mybots_password_invalid
    "totp_required" -> R.string.mybots_totp_required
    "rights_invalid" -> ServerText.codeRes(code)
    "commands_invalid" -> R.string.mybots_commands_invalid
    "too_many_commands" -> R.string.mybots_too_many_commands
    else -> null
}

/**
 * A null reason or any unlisted reason yields null, leaving the caller to choose what to show;
 * "reserved" reuses the same string as the refusal code of that name.
 */
fun usernameReasonRes(reason: String?): Int? = when (reason) {
    "length" -> R.string.mybots_reason_length
    "tail" -> R.string.mybots_reason_tail
    "chars" -> R.string.mybots_reason_chars
    "reserved" -> R.string.mybots_reserved
    "taken" -> R.string.mybots_reason_taken
    else -> null
}

/**
 * Never null: any unlisted code, including an empty one, falls to the generic command-format
 * message, so every rejected row still gets some text.
 */
fun commandRowRes(code: String): Int = when (code) {
    "description_empty" -> R.string.mybots_cmd_description_empty
    "description_too_long" -> R.string.mybots_cmd_description_long
    "reserved" -> R.string.mybots_cmd_reserved
    "command_mixed" -> R.string.mybots_cmd_mixed
    "command_start" -> R.string.mybots_cmd_start
    "duplicate" -> R.string.mybots_cmd_duplicate
    else -> R.string.mybots_cmd_format
}

/**
 * Any value other than "webhook" or "polling", including an empty string, maps to the no-delivery
 * state.
 */
fun deliveryRes(delivery: String): Int = when (delivery) {
    "webhook" -> R.string.mybots_state_webhook
    "polling" -> R.string.mybots_state_polling
    else -> R.string.mybots_state_none
}

/** Maps a bot-into-group refusal to readable text: a localized line for known codes,
 *  else a non-blank server line or the transport wording. */
fun chatBotRefusalText(context: Context, error: Throwable): String {
    // code is null for any error that is not a ChatBotException, so the lookup below is skipped
    // for those.
    val code = (error as? ChatBotException)?.code
    // too_many_bots is checked before chatBotRefusalRes because its string needs a number
    // argument, and chatBotRefusalRes has no entry for it.
    if (error is ChatBotException && code == "too_many_bots") {
        // error is smart-cast here; when the refusal carries no limit, 10 is shown, so limit 5
        // prints 5 and a null limit prints 10.
        return context.getString(R.string.botg_err_too_many_bots, error.refusal.limit ?: 10)
    }
    // Returns early with the localized line when the code is mapped; an unmapped code falls
    // through to the server line.
    code?.let { chatBotRefusalRes(it) }?.let { return context.getString(it) }
    // Same fallback as botRefusalText: a non-blank server line first, otherwise the transport
    // wording.
    return (error as? ChatBotException)?.refusal?.error?.takeIf { it.isNotBlank() }
        ?: error.explain(context, R.string.common_failed_check_connection)
}

/** Localized wording for a bot-into-group refusal code, or null to show the raw server text.
 *  `too_many_bots` is handled by [chatBotRefusalText] directly, together with its limit. */
fun chatBotRefusalRes(code: String): Int? = when (code) {
    "not_group" -> R.string.botg_err_not_group
    "official_channel" -> R.string.botg_err_official_channel
    "rights_invalid" -> R.string.botg_err_rights_invalid
    "already_member" -> R.string.botg_err_already_member
    "admins_only" -> R.string.botg_err_admins_only
    "bot_not_found" -> R.string.botg_err_bot_not_found
    "bot_not_in_chat" -> R.string.botg_err_bot_not_in_chat
    "channel_admin_only" -> R.string.botg_err_channel_admin_only
    "param_invalid" -> R.string.botg_err_param_invalid
    "bot_no_groups" -> R.string.botg_err_bot_no_groups
    "not_found" -> R.string.botg_err_not_found
    "bad_request" -> R.string.botg_err_bad_request
    "bot_off" -> R.string.botg_err_bot_off
    "bot_blocked" -> R.string.botg_err_bot_blocked
    else -> null
}

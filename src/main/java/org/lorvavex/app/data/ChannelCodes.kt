/*
 * Looks up a string code in a fixed table of Android string resources and, given a Context,
 * returns the localized text. An unknown or null code yields null at both steps instead of
 * failing. Because text builds on res, the table is the one place where a code gains a
 * translation.
 */
package org.lorvavex.app.data

import android.content.Context

import org.lorvavex.app.R

/**
 * Translates a machine `code` into a localized string.
 */
object ChannelCodes {

    /**
     * Keys are the exact code strings and are matched case-sensitively. For example,
     * res("name_taken") returns R.string.chcode_name_taken, while res("Name_Taken") returns null.
     */
    private val table = mapOf(
        "name_invalid_chars" to R.string.chcode_name_invalid_chars,
        "name_too_short" to R.string.chcode_name_too_short,
        "name_too_long" to R.string.chcode_name_too_long,
        "name_first_letter" to R.string.chcode_name_first_letter,
        "name_bad_end" to R.string.chcode_name_bad_end,
        "name_double_underscore" to R.string.chcode_name_double_underscore,
        "name_bot_suffix" to R.string.chcode_name_bot_suffix,
        "name_reserved" to R.string.chcode_name_reserved,
        "name_brand" to R.string.chcode_name_brand,
        "name_lookalike" to R.string.chcode_name_lookalike,
        "name_taken" to R.string.chcode_name_taken,
        "name_held" to R.string.chcode_name_held,
        "name_same" to R.string.chcode_name_same,
        "account_too_new" to R.string.chcode_account_too_new,
        "public_limit" to R.string.chcode_public_limit,
        "names_disabled" to R.string.chcode_names_disabled,
        "frozen" to R.string.chcode_frozen,
        "owner_only" to R.string.chcode_owner_only,
        "owner_protected" to R.string.chcode_owner_protected,
        "admins_only" to R.string.chcode_admins_only,
        "channel_only" to R.string.chcode_channel_only,
        "official_channel" to R.string.chcode_official_channel,
        "title_length" to R.string.chcode_title_length,
        "about_too_long" to R.string.chcode_about_too_long,
        "not_found" to R.string.chcode_not_found,
        "banned" to R.string.chcode_banned,
        "join_rate" to R.string.chcode_join_rate,
        "too_many_requests" to R.string.chcode_too_many_requests,
    )

    /**
     * Every code the table can localize.
     */
    val codes: Set<String> get() = table.keys

    fun res(code: String?): Int? = code?.let { table[it] }

    /**
     * Resolves through res, so getString runs only for a known code and never receives an unknown
     * id.
     */
    fun text(context: Context, code: String?): String? =
        res(code)?.let { context.getString(it) }
}

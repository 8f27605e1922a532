package org.lorvavex.app.data

/**
 * Describes what a bot add link asks for.
 *
 * - [place] — where the bot is to be added.
 * - [param] — optional extra value carried by the link.
 * - [rights] — admin-right names the link asks for; empty when none were given.
 * - [manage] — set when the link asks for management without naming rights.
 */
data class BotAddLink(
    val place: String,
    val param: String? = null,
    val rights: Set<String> = emptySet(),
    val manage: Boolean = false,
) {
    /** True when the link asks for management or for any admin rights. */
    val wantsAdmin: Boolean get() = manage || rights.isNotEmpty()
}

/*
 * Implementations supply the wording for invite status and usage, taking dates as strings and
 * counts as integers.
 */
package org.lorvavex.app.data

/** The texts shown for an invite. */
interface InviteWords {
    fun until(date: String): String
    fun expired(date: String): String
    fun revoked(date: String): String
    fun orphaned(): String
    fun left(count: Int): String
    fun joined(count: Int): String
    fun noneJoined(): String
    fun noSpots(): String
}

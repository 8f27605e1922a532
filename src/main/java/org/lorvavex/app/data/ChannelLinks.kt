package org.lorvavex.app.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers the short code each channel chat opened with.
 */
object ChannelLinks {

    private const val STORE = "channel_links"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Record `chatId → code`.
     */
    fun remember(context: Context, code: String, chatId: String) {
        // Blank input is dropped, so no blank entry is stored; code() also treats a stored blank
        // as absent.
        if (code.isBlank() || chatId.isBlank()) return
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        prefs(context).edit().putString(chatId, code).apply()
    }

    /** The code [chatId] opened with, or null.
     */
    fun code(context: Context, chatId: String): String? =
        prefs(context).getString(chatId, null)?.takeUnless { it.isBlank() }

    fun forget(context: Context, chatId: String) {
        prefs(context).edit().remove(chatId).apply()
    }
}

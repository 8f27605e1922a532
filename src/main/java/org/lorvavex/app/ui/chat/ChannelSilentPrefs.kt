package org.lorvavex.app.ui.chat

import android.content.Context
import android.content.SharedPreferences

/** Channels whose posts arrive without sound, kept in shared preferences by chat id. */
class ChannelSilentPrefs private constructor(private val prefs: SharedPreferences) {
    fun isSilent(chatId: String): Boolean = chatId in prefs.getStringSet(KEY, emptySet()).orEmpty()

    companion object {
        private const val KEY = "silent"

        fun of(context: Context): ChannelSilentPrefs =
            ChannelSilentPrefs(context.getSharedPreferences("channel_silent", Context.MODE_PRIVATE))
    }
}

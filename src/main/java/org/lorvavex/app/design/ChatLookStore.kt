package org.lorvavex.app.design

import android.content.Context
import androidx.core.content.edit
import org.lorvavex.app.ui.chat.ChatLook

/**
 * Persists the chat look customisation (the bubble radius and the chat text size) and mirrors it
 * into [ChatLook].
 */
internal object ChatLookStore {
    private const val STORE = "chat_look"
    private const val RADIUS = "bubbleRadius"
    private const val TEXT_SIZE = "chatTextSize"

    /**
     * Resolving through the application context makes every caller, whatever its context, read and
     * write the same preference file.
     */
    private fun store(context: Context) =
        context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Saving only writes the preference; ChatLook keeps its old values until prime runs again.
     */
    fun saveRadius(context: Context, value: Int) =
        store(context).edit { putInt(RADIUS, value) }

    fun saveTextSize(context: Context, value: Float) =
        store(context).edit { putFloat(TEXT_SIZE, value) }

    /** Applies the saved look to the in-memory [ChatLook]. */
    fun prime(context: Context) {
        val prefs = store(context)
        // With nothing saved yet, the look falls back to radius 18 and text size 16.
        ChatLook.set(prefs.getInt(RADIUS, 18), prefs.getFloat(TEXT_SIZE, 16f))
    }
}

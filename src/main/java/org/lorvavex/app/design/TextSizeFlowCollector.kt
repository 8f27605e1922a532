package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.ui.chat.chatTextSizes

internal class TextSizeFlowCollector(
    private val collector: FlowCollector<Float>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to 16f before clamping, so the default also respects the range.
        val size = value[preferences.textSizeKey] ?: 16f
        // Stored sizes are clamped to the supported chat text size range.
        collector.emit(size.coerceIn(chatTextSizes))
    }
}

/*
 * Turns each preferences snapshot into a bubble radius and forwards it, one emission per snapshot.
 */
package org.lorvavex.app.design

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.lorvavex.app.ui.chat.ChatLook

internal class BubbleRadiusFlowCollector(
    private val collector: FlowCollector<Int>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key falls back to 18 before snapping.
        val dp = ChatLook.snapRadius(value[preferences.bubbleRadiusKey] ?: 18).value.toInt()
        collector.emit(dp)
    }
}

package org.lorvavex.app.ui.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/** Marks the list as touched once the user starts dragging. */
private class HoldBottomWatchCollector(private val touched: Ref.BooleanRef) :
    FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a drag start counts; other interactions leave the flag unchanged.
        if (value is DragInteraction.Start) touched.element = true
    }
}

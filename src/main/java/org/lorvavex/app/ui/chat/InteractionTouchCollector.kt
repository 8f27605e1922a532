/*
 * Serves as the collector of a list's interaction flow and raises the shared flag on the first
 * drag start or press; nothing here ever lowers it, and every other interaction leaves it
 * untouched.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/** Sets [touched] once the user starts dragging or pressing the list. */
internal class InteractionTouchCollector(private val touched: Ref.BooleanRef) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start || value is PressInteraction.Press) touched.element = true
    }
}

/*
 * Dismisses the current layer by setting the shared state to null.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.runtime.MutableState

private fun clearLayer(layer: MutableState<LayerTarget?>) {
    layer.value = null
}

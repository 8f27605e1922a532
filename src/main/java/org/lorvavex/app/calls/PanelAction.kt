/*
 * Holds one call panel control as read-only data, pairing its look and on, enabled and state
 * values with the handler run on click.
 */
package org.lorvavex.app.calls

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being private at top level, this class is visible only inside this file.
 */
private class PanelAction(
    val icon: ImageVector,
    val label: String,
    val action: String,
    val isOn: Boolean = false,
    val background: Color? = null,
    val enabled: Boolean = true,
    val tag: String? = null,
    val state: String? = null,
    val onClick: () -> Unit,
)

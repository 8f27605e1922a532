/*
 * Immutable main-button state; by default it is hidden and enabled, with empty text, no progress
 * and null colors.
 */
package org.lorvavex.app.miniapp

data class MiniAppMainButton(
    val text: String = "",
    val color: String? = null,
    val textColor: String? = null,
    val visible: Boolean = false,
    val enabled: Boolean = true,
    val progress: Boolean = false
)

/*
 * Holds an action's title and its click callback; `destructive` is false unless set.
 */
package org.lorvavex.app.ui.common

data class ConfirmAction(
    val title: String,
    val destructive: Boolean = false,
    val onClick: () -> Unit,
)

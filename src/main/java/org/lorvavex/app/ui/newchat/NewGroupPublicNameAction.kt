/*
 * Forwards typed text to onPublicName, which strips whitespace and starts the debounced check.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.Composable

@Composable
private fun NewGroupPublicNameAction(
    vm: NewGroupViewModel,
): (String) -> Unit {
    return { value -> vm.onPublicName(value) }
}

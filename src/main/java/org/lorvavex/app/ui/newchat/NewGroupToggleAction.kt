/*
 * Forwards a tapped person to toggle, which adds or removes them by id.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.Composable

@Composable
private fun NewGroupToggleAction(
    vm: NewGroupViewModel,
): (Person) -> Unit {
    return { person -> vm.toggle(person) }
}

/*
 * Adapts choosePublic into a Boolean callback; each change also re-runs the public-name check on
 * the current name.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.Composable

@Composable
private fun NewGroupChoosePublicAction(
    vm: NewGroupViewModel,
): (Boolean) -> Unit {
    return { public -> vm.choosePublic(public) }
}

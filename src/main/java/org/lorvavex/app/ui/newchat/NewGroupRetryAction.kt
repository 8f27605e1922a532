/*
 * Wraps retry as a suspend callback that returns once the reload has finished.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.Composable

@Composable
private fun NewGroupRetryAction(
    vm: NewGroupViewModel,
): suspend () -> Unit {
    return { vm.retry() }
}

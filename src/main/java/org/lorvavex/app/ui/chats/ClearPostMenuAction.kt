/*
 * Closes the open post menu by passing a null id to setPostMenu whenever it is invoked.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.runtime.MutableState

private class ClearPostMenuAction(
    private val postMenu: MutableState<String?>,
) : () -> Unit {

    override fun invoke() = setPostMenu(postMenu = postMenu, id = null)
}

/*
 * A shared no-op callback for any place that needs a () -> Unit.
 */
package org.lorvavex.app.ui.chats

private object EmptyAction : () -> Unit {

    override fun invoke() = Unit
}

/*
 * A no-op String callback that discards whatever text it receives.
 */
package org.lorvavex.app.ui.chats

private object IgnoreString : (String) -> Unit {

    override fun invoke(ignoredQuery: String) = Unit
}

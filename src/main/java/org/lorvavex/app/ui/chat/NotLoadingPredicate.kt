/*
 * Suspend predicate true for any chat state whose loading flag is false.
 */
package org.lorvavex.app.ui.chat

private class NotLoadingPredicate : suspend (ChatState) -> Boolean {
    override suspend fun invoke(state: ChatState): Boolean = !state.loading
}

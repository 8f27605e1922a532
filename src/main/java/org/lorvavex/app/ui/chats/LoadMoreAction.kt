/*
 * Binds all of `loadMore`'s arguments so the joiners list can request another page through a plain
 * `() -> Unit` callback. `loadMore` receives the same joiner, total, has-more and loading-more
 * state holders that the screen displays.
 */
package org.lorvavex.app.ui.chats

/** Handler for loading more of the joiners list. */
internal class LoadMoreAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val joinersState: androidx.compose.runtime.MutableState<List<org.lorvavex.app.data.InviteJoiner>>,
    private val loadingMoreState: androidx.compose.runtime.MutableState<Boolean>,
    private val app: org.lorvavex.app.data.AppContainer,
    private val chatId: String,
    private val shownIdState: androidx.compose.runtime.MutableState<String?>,
    private val totalState: androidx.compose.runtime.MutableState<Int>,
    private val hasMoreState: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
    private val kind: org.lorvavex.app.data.InviteChatKind
) : () -> Unit {
    /**
     * The coroutine scope is supplied by the caller, not created here, so any work `loadMore`
     * starts in it lives in the caller's scope.
     */
    override fun invoke() = loadMore(
        scope,
        joinersState,
        loadingMoreState,
        app,
        chatId,
        shownIdState,
        totalState,
        hasMoreState,
        context,
        kind
    )
}

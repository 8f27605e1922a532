/*
 * Runs the same `load` that `InviteEventCollector` runs on socket events, over the same kind of
 * state holders. The only difference is that `silent` is false here.
 */
package org.lorvavex.app.ui.chats

/** Non-silent load of the invite screen's data. */
internal suspend fun reloadInviteLinks(
    app: org.lorvavex.app.data.AppContainer,
    chatId: String,
    shownIdState: androidx.compose.runtime.MutableState<String?>,
    linkState: androidx.compose.runtime.MutableState<org.lorvavex.app.data.InviteLink?>,
    loadFailedState: androidx.compose.runtime.MutableState<String?>,
    joinersState: androidx.compose.runtime.MutableState<List<org.lorvavex.app.data.InviteJoiner>>,
    totalState: androidx.compose.runtime.MutableState<Int>,
    hasMoreState: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
    kind: org.lorvavex.app.data.InviteChatKind,
    onBack: () -> Unit,
    closingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Arguments pass through unchanged, in `load`'s own order. Nothing is returned, so callers see
    // the outcome only through the state holders they passed in.
    load(
        app,
        chatId,
        shownIdState,
        linkState,
        loadFailedState,
        joinersState,
        totalState,
        hasMoreState,
        context,
        kind,
        onBack,
        closingState,
        silent = false
    )
}

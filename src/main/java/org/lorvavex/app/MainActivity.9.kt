package org.lorvavex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.calls.GroupCallState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.chat.ChatState
import org.lorvavex.app.ui.chats.ChatListState
import org.lorvavex.app.ui.common.SoonScreen
import org.lorvavex.app.ui.common.TabArgs
import org.lorvavex.app.ui.settings.AccountsScreen
import org.lorvavex.app.ui.update.AppUpdate

// Small state readers and writers used by the tab, chat and content screens, the accounts tab
// content, and the placeholder route for screens not yet available.

@Composable
private fun AccountsTabContent(
    container: AppContainer,
    logoutFlow: State<() -> Unit>,
    args: TabArgs,
    onBack: () -> Unit,
) {
    // Reads the latest action from the state each time it is invoked.
    val onLogout: () -> Unit = remember(logoutFlow) { { logoutFlow.tabScreensAction().invoke() } }
    // The lambda is remembered per logoutFlow, so AccountsScreen keeps receiving the same instance
    // when the action inside the state changes, and the change needs no recomposition.
    AccountsScreen(
        container,
        onBack,
        onLogout,
    )
}

@Composable
internal fun SoonRoute() {
    // The placeholder fills the whole route and paints it in the surface color.
    Box(modifier = Modifier.fillMaxSize().background(Falcon.colors.surface)) {
        SoonScreen(stringResource(R.string.soon_title))
    }
}

private fun MutableState<String>.putString(value: String) { this.value = value }

private fun MutableState<Message?>.putMessage(value: Message?) { this.value = value }

private fun MutableState<StoryGroup?>.putStoryGroup(value: StoryGroup?) {
    this.value = value
}

private fun MutableState<SharedImages?>.putSharedImages(value: SharedImages?) {
    this.value = value
}

/**
 * Each reader returns the current snapshot value; when called from a composable, that read makes
 * the caller recompose on the next change.
 */
private fun State<String>.stringValue(): String = this.value

private fun State<Boolean>.booleanValue(): Boolean = this.value

private fun State<CustomTheme>.themeValue(): CustomTheme = this.value

private fun State<CallState>.callStateValue(): CallState = this.value

private fun State<GroupCallState>.groupCallStateValue(): GroupCallState = this.value

private fun State<AppUpdate.State>.updateStateValue(): AppUpdate.State = this.value

private fun State<NavBackStackEntry?>.backStackEntryValue(): NavBackStackEntry? = this.value

private fun State<ChatListState>.chatListValue() = this.value

private fun MutableState<Chat?>.putChat(value: Chat?) { this.value = value }

private fun State<ChatState>.chatStateValue() = this.value

/**
 * Calling this during composition makes the caller recompose on change; calling it inside an event
 * lambda reads the value only at that moment.
 */
private fun State<() -> Unit>.tabScreensAction(): () -> Unit = this.value

/*
 * Renders one row of a person list by index. It looks up the user, works out a starting flag, and
 * passes both to PersonCallRow with a cached name object and a click handler. The handler receives
 * the shared starting and failure states along with the haptics, coroutine, chat and call
 * dependencies.
 */
package org.lorvavex.app.ui.calls

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserBasic

/**
 * One instance holds the list and the shared dependencies, so every index reuses the same captured
 * values and states.
 */
private class NewCallPersonItemA(
    private val items: List<UserBasic>,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val personalChatId: (UserBasic) -> String,
    private val app: AppContainer,
    private val onChatCreated: (String) -> Unit,
    private val context: Context,
    private val onStartCall: (String) -> Unit,
    private val starting: MutableState<String>,
    private val failure: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, or the list access throws.
        val user = items[index]
        // The same starting state also goes to the click handler, so the flag and the handler
        // share one value.
        val isStarting = newCallContentStarting(starting)
        // A keyless remember keeps this same object reference while the row stays in composition.
        val userName = remember { NewCallPersonNameA }
        PersonCallRow(
            user,
            isStarting,
            userName,
            remember(
                haptics,
                coroutineScope,
                personalChatId,
                app,
                onChatCreated,
                context,
                onStartCall,
                user,
            ) {
                // Rebuilt when any listed key changes, such as a different user at this index;
                // otherwise the earlier handler is reused across recompositions.
                NewCallRowClickA(
                    user,
                    haptics,
                    coroutineScope,
                    starting,
                    personalChatId,
                    onStartCall,
                    app,
                    onChatCreated,
                    context,
                    failure,
                )
            },
        )
    }
}

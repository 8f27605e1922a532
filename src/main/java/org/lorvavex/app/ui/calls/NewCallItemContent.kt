/*
 * Renders one row of a list of people to call, chosen by index. The class implements the
 * composable item-content function type by delegating to a lambda, so an instance can be passed
 * wherever `LazyItemScope.(Int) -> Unit` content is expected. Each row is a PersonCallRow given
 * the current starting value, NewCallKeyFunction8 and a remembered NewCallStartAction8.
 */
package org.lorvavex.app.ui.calls

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.UserBasic

/**
 * Every index the list requests must be within items; otherwise items[index] throws.
 */
class NewCallItemContent(
    private val items: List<UserBasic>,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val personalChatId: (String) -> String,
    private val app: AppContainer,
    private val onChatCreated: (Chat) -> Unit,
    private val context: Context,
    private val onStartCall: (CallPeer) -> Unit,
    private val starting: MutableState<String?>,
    private val failure: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit by ({ index ->
            val p = items[index]
            /**
             * Reading starting.value here subscribes the row to that state, so changing it
             * recomposes the row.
             */
            PersonCallRow(
                p,
                starting.value,
                NewCallKeyFunction8,
                // Rebuilt whenever one of the captured dependencies or the row's person changes.
                remember(p, haptics, coroutineScope, personalChatId, app, onChatCreated, context, onStartCall) {
                    // starting and failure are captured as state holders, so the remembered action
                    // sees their later values without being rebuilt.
                    NewCallStartAction8(p, haptics, coroutineScope, starting, personalChatId, onStartCall, app, onChatCreated, context, failure)
                },
            )
        })

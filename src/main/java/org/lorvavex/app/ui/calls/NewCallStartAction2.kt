/*
 * Turns a single video flag into a call start for one fixed person. Invoking the instance forwards
 * every captured dependency, the person and the flag to newCallContentStart. The arguments are
 * reordered for that call, with person and video placed last. starting and failure are shared
 * state holders, not copied values.
 */
package org.lorvavex.app.ui.calls

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.UserBasic

internal class NewCallStartAction2(
    private val person: UserBasic,
    private val haptics: HapticFeedback,
    private val coroutineScope: CoroutineScope,
    private val starting: MutableState<String?>,
    private val personalChatId: (String) -> String,
    private val onStartCall: (CallPeer) -> Unit,
    private val app: AppContainer,
    private val onChatCreated: (Chat) -> Unit,
    private val context: Context,
    private val failure: MutableState<String?>,
) : (Boolean) -> Unit by ({ video: Boolean ->
            newCallContentStart(haptics, coroutineScope, starting, personalChatId, onStartCall, app, onChatCreated, context, failure, person, video,)
        })

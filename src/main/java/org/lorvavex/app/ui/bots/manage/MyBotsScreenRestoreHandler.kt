package org.lorvavex.app.ui.bots.manage

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MyBot
import org.lorvavex.app.data.MyBotsAnswer

/**
 * Returns a per-bot callback that forwards the shared states and the given bot to restore.
 */
internal fun restoreHandler(scope: CoroutineScope, restoring: MutableState<String?>, app: AppContainer, ctx: Context, answer: MutableState<MyBotsAnswer?>, failure: MutableState<String?>): (MyBot) -> Unit = { bot -> restore(scope, restoring, app, ctx, answer, failure, bot) }

package org.lorvavex.app.ui.bots.manage

import android.content.Context

import androidx.compose.runtime.MutableState

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MyBotsAnswer

// Reloads the list only when an answer has already been loaded.
internal suspend fun loadBotsIfNeeded(answer: MutableState<MyBotsAnswer?>, app: AppContainer, failure: MutableState<String?>, ctx: Context) {
    // While the answer is still null this does nothing, so the first load starts elsewhere.
    if (answer.value != null) load(app, answer, failure, ctx)
}

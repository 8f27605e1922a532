/*
 * Saves the edited close-friends draft to the server and updates the publish screen's state from
 * the result. The saving flag is cleared either way; failure only sets saveFailed, leaving the
 * draft and picker open for another try.
 */
package org.lorvavex.app.ui.stories.publish

import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer

internal suspend fun saveCloseFriends(
    app: AppContainer,
    closeDraft: MutableState<Set<String>>,
    savingClose: MutableState<Boolean>,
    closeFriends: MutableState<Set<String>>,
    picker: MutableState<StoryPickerKind?>,
    previous: MutableState<Audience>,
    audience: MutableState<Audience>,
    saveFailed: MutableState<Boolean>,
) {
    val outcome = runCatching { app.api.setCloseFriends(closeDraft.value.toList()) }
    savingClose.value = false
    outcome.onSuccess { resultIds ->
        closeFriends.value = resultIds.toSet()
        picker.value = null
        // With no close friends left, fall back to the audience chosen before.
        if (resultIds.isEmpty()) audience.value = previous.value
    }.onFailure {
        saveFailed.value = true
    }
}

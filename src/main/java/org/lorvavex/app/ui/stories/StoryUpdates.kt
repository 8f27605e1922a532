/*
 * Process-wide hub for story events: viewed story IDs and change pings go out on shared flows,
 * while the current upload state sits in a state flow that callers set and observe. Marking a
 * story viewed also reports it to the API in the app scope.
 */
package org.lorvavex.app.ui.stories

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer

object StoryUpdates {
    /**
     * With no replay and 64 extra slots, tryEmit succeeds without suspending; IDs emitted while
     * nobody collects are simply lost.
     */
    private val _viewed = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val viewed: SharedFlow<String> = _viewed.asSharedFlow()

    /**
     * One slot with DROP_OLDEST means tryEmit never fails and bursts of pings collapse into one
     * pending signal.
     */
    private val _changed = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val changed: SharedFlow<Unit> = _changed.asSharedFlow()

    private val _upload = MutableStateFlow<StoryUpload?>(null)
    val upload: StateFlow<StoryUpload?> = _upload.asStateFlow()

    fun upload(state: StoryUpload?) { _upload.value = state }

    fun viewed(app: AppContainer, storyId: String) {
        _viewed.tryEmit(storyId)
        // Any API failure is swallowed, so the local event still stands.
        app.scope.launch { runCatching { app.api.viewStory(storyId) } }
    }

    fun changed() { _changed.tryEmit(Unit) }

    /** Delete one of my stories on the server, then have the stories bar fetch again. */
    suspend fun remove(app: AppContainer, storyId: String) {
        // If deletion throws, the exception propagates and no change ping is sent.
        app.api.deleteStory(storyId)
        changed()
    }
}

/*
 * Failed carries a reason plus retry and cancel callbacks for the UI.
 */
package org.lorvavex.app.ui.stories

/** State of a story upload. */
sealed interface StoryUpload {
    data object Preparing : StoryUpload
    data object Uploading : StoryUpload
    data class Failed(val reason: String, val retry: () -> Unit, val cancel: () -> Unit) : StoryUpload
}

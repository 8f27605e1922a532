package org.lorvavex.app.ui.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-level banner model.
 *
 * A singleton [StateFlow] of the banner headline currently displayed (or `null`
 * for none); call [show] to surface a banner from anywhere.
 */
object Notices {
    private val _text = MutableStateFlow<String?>(null)

    /** Current banner headline, or `null` when nothing is showing. */
    val text: StateFlow<String?> = _text.asStateFlow()

    /** Replace any visible banner with [text]. */
    fun show(text: String) {
        // StateFlow drops equal values, so showing the same text again emits nothing.
        _text.value = text
    }

    /** Dismiss the current banner. */
    fun hide() {
        _text.value = null
    }
}

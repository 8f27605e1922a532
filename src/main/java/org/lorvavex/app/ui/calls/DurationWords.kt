package org.lorvavex.app.ui.calls

/**
 * Localized unit words for a call duration; the strings come from the
 * caller's resources.
 */
data class DurationWords(val hours: String, val minutes: String, val seconds: String)

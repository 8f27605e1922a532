/*
 * Two-value enum, `Empty` or `Retry`, naming a preview feed's note.
 */
package org.lorvavex.app.ui.chats

enum class PreviewFeedNote { Empty, Retry }

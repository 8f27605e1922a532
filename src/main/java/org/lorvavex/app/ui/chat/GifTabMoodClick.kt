/*
 * Click handler that reports its stored emoji to onMood when invoked.
 */
package org.lorvavex.app.ui.chat

internal class GifTabMoodClick(
    private val onMood: (String) -> Unit,
    private val emoji: String,
) : Function0<Unit> {
    override fun invoke() = onMood(emoji)
}

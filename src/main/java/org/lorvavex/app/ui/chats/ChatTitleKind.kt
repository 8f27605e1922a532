package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Immutable

/** How a chat's title is presented. */
@Immutable
internal sealed interface ChatTitleKind {
	/**
	 * These objects carry no text; only Named holds a title string.
	 */
	data object Favorites : ChatTitleKind

	data object Group : ChatTitleKind

	data object Channel : ChatTitleKind

	data object Fallback : ChatTitleKind

	/** A title shown as the given [value]. */
	data class Named(
		val value: String,
	) : ChatTitleKind
}

package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Immutable
import org.lorvavex.app.data.InviteLink

/** The invite link currently being edited, or whether a fresh one is being
 *  created. */
@Immutable
internal sealed interface EditTarget {
	/**
	 * New has no link yet; Existing carries the link being edited.
	 */
	data object New : EditTarget

	data class Existing(
		val link: InviteLink,
	) : EditTarget
}

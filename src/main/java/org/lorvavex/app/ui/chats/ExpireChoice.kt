package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Immutable
import java.time.Instant

/** A chosen expiration. */
@Immutable
internal sealed interface ExpireChoice {
	/** An exact expiry instant. */
	data class Exact(val at: Instant) : ExpireChoice

	/** A preset picked by its index. */
	data class Stop(val index: Int) : ExpireChoice
}

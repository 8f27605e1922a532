package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.UserPresence

/** Binds [person] into a no-argument click callback that hands it to [onPick]. */
@Suppress("FunctionName")
private fun MentionHintPick(
    onPick: (UserPresence) -> Unit,
    person: UserPresence,
): () -> Unit = { onPick(person) }

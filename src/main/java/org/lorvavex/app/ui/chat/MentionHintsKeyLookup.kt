package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.UserPresence

/** `items`-bound key lookup of `@` mention hints. */
@Suppress("FunctionName")
private fun MentionHintsKeyLookup(key: (UserPresence) -> Any, items: List<UserPresence>): (Int) -> Any =
    { key(items[it]) }

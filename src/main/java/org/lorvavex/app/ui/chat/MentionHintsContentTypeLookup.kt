package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.UserPresence

/** `items`-bound content-type lookup of `@` mention hints. */
@Suppress("FunctionName")
private fun MentionHintsContentTypeLookup(
    contentType: (UserPresence) -> String?,
    items: List<UserPresence>,
): (Int) -> String? = { contentType(items[it]) }

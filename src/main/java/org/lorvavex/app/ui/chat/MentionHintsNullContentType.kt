package org.lorvavex.app.ui.chat

/** `null` content-type of `@` mention hints. */
private val MentionHintsNullContentType: (Any?) -> Any? = { null }

package org.lorvavex.app.ui.chat

/** Suspending pass-through that returns its [Boolean] argument unchanged. */
private val ComposerBooleanPassThrough: suspend (Boolean) -> Boolean = { it }

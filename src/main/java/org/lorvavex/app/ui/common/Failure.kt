package org.lorvavex.app.ui.common

/** A failure together with the fallback message it maps to. */
data class Failure(val error: Throwable, val fallback: Int)

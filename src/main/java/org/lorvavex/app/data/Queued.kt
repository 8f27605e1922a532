package org.lorvavex.app.data

/** Mensaje pendiente en la cola. */
data class Queued(val outgoing: Outgoing, val failed: Boolean = false, val reason: String? = null)

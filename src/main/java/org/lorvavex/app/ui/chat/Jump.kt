package org.lorvavex.app.ui.chat

// Resultado de un salto a un mensaje.
data class Jump(val messageId: String, val found: Boolean, val postLink: Boolean = false)

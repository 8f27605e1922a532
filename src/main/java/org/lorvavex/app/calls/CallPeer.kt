package org.lorvavex.app.calls

/**
 * chatId is the only field with a default; omitting it means no chat is attached.
 */
data class CallPeer(
  val userId: String,
  val name: String,
  val video: Boolean,
  val chatId: String? = null,
)

package org.lorvavex.app.calls

/**
 * chatId is the only field with a default; omitting it means no chat is attached.
 */
data class CallPeer(
  val userId: String,
  val name: String,
  val video: Boolean,
  val chatId: String? = null,
) {
  /** The name to show, or the word for an unknown caller when the name is blank. */
  fun displayName(context: android.content.Context): String =
    name.ifBlank { context.getString(org.lorvavex.app.R.string.calls_unknown_peer) }
}

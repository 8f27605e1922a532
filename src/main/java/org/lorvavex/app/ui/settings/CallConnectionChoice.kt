package org.lorvavex.app.ui.settings

/**
 * Peer-to-peer call rule. [value] is the stored rule name: everybody, contacts or nobody.
 */
enum class CallConnectionChoice(val value: String) {
  Auto("everybody"),
  Contacts("contacts"),
  Relay("nobody");

  val hasAlways: Boolean get() = this != Auto
  val hasNever: Boolean  get() = this != Relay

  companion object {
    val DEFAULT: CallConnectionChoice = Auto

    /**
     * Returns null for null or an unknown name, not DEFAULT.
     */
    fun of(value: String?): CallConnectionChoice? = entries.firstOrNull { it.value == value }
  }
}

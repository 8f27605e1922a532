package org.lorvavex.app.ui.newchat

/** Shape-agnostic projection of a server user, for display in the picker. */
data class Person(
    val id: String,
    val username: String,
    val serverName: String,
    val displayName: String,
    val avatar: String?,
    /** true if this account is a bot. */
    val isBot: Boolean = false,
) {
    /** What we title a row with: the display name, else the username. */
    val title: String get() = displayName.ifBlank { username }

    /** What the row shows under the title: the username as `@handle`, when it is not blank. */
    val subtitle: String? get() = username.takeIf { it.isNotBlank() }?.let { "@$it" }
}

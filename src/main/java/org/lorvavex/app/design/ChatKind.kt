/*
 * Maps a saved dialog type string to a kind; anything other than "group" or "channel", including
 * null, becomes Personal.
 */
package org.lorvavex.app.design

/** Вид диалога; неизвестный тип считается личным. */
enum class ChatKind {
    Personal,
    Group,
    Channel;

    companion object {
        fun of(type: String?): ChatKind = when (type) {
            "group" -> Group
            "channel" -> Channel
            else -> Personal
        }
    }
}

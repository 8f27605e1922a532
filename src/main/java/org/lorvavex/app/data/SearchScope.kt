package org.lorvavex.app.data

/**
 * Search scope; [key] is the scope's string identifier.
 */
enum class SearchScope(val key: String) {
    /**
     * Keys are separate from constant names, so renaming a constant keeps its key.
     */
    Chats("chats"),
    Channels("channels"),
    Apps("apps"),
    Media("media"),
}

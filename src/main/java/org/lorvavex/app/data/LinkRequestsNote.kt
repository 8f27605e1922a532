package org.lorvavex.app.data

/**
 * Which note goes under the requests toggle. Holds no text; the UI maps each
 * case to a string.
 */
enum class LinkRequestsNote {
    Link,
    ChatWide,
}

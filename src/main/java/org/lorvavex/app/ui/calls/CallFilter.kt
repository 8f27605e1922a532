/*
 * Names three call-list filter choices: all calls, missed ones, favorites.
 */
package org.lorvavex.app.ui.calls

enum class CallFilter {
    All,
    Missed,
    Favorites,
}

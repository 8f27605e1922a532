package org.lorvavex.app.ui.common

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

/**
 * Per-tab back stack of routes. The last entry is the top of the stack.
 */
class TabStack(initial: List<String> = emptyList()) {
    private val entries = mutableStateListOf<String>().apply { addAll(initial) }

    val routes: List<String> get() = entries
    val top: String? get() = entries.lastOrNull()

    fun push(route: String) {
        // Only adds when it differs from the current top, so pushing the same route twice in a row
        // leaves one entry.
        if (entries.lastOrNull() != route) entries.add(route)
    }

    /** Pops one level. Returns true if a pop occurred, false if the stack was empty. */
    fun pop(): Boolean {
        if (entries.isEmpty()) return false
        entries.removeAt(entries.lastIndex)
        return true
    }

    fun popToRoot(): Boolean {
        if (entries.isEmpty()) return false
        // Removes every entry, including the first, so top is null afterward.
        entries.clear()
        return true
    }

    companion object {
        internal val Saver: Saver<TabStack, Any> = listSaver(
            save = { it.routes.toList() },
            restore = { TabStack(it) }
        )
    }
}

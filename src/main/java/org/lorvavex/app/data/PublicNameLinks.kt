package org.lorvavex.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-wide holder for a public name that is waiting to be opened.
 *
 *  - [open] parks a name, [drop] clears whatever is pending.
 *  - [consume] clears the name only if it is still the pending one.
 */
object PublicNameLinks {
    private val _pending = MutableStateFlow<String?>(null)

    /** The name currently waiting to be opened, or null. */
    val pending: StateFlow<String?> = _pending.asStateFlow()

    fun open(name: String) {
        // Replaces any earlier pending name; only the latest survives.
        _pending.value = name
    }

    /** Compare-and-clear: discards [name] only if it is still pending. */
    fun consume(name: String) {
        // If a newer name was opened meanwhile, it stays pending; a repeat of the same name is
        // cleared too.
        _pending.compareAndSet(name, null)
    }

    fun drop() {
        _pending.value = null
    }
}

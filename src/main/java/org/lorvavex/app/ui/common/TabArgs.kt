package org.lorvavex.app.ui.common

/** Аргументы шаблона: `pinned/{id}` -> `args["id"]`. */
class TabArgs(private val values: Map<String, String>) {
    /**
     * A name absent from the route yields an empty string, never null.
     */
    operator fun get(name: String): String = values[name].orEmpty()
}

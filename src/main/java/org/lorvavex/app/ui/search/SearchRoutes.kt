/*
 * Holds one string constant, the global search route key.
 */
package org.lorvavex.app.ui.search

object SearchRoutes {
    const val GLOBAL_SEARCH = "global-search"
}

/*
 * Three string constants naming the compact, expanded and fullscreen modes.
 */
package org.lorvavex.app.miniapp

object MiniAppModes {
    const val COMPACT = "compact"
    const val EXPANDED = "expanded"
    const val FULLSCREEN = "fullscreen"
}

/*
 * Story audience options, each carrying the string sent to the server.
 */
package org.lorvavex.app.ui.stories.publish

internal enum class Audience(val server: String) {
    Friends("friends"), Close("close"), Selected("selected"),
}

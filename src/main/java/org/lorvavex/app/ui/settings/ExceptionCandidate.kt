/*
 * Plain holder of an id, a name and an optional avatar.
 */
package org.lorvavex.app.ui.settings

class ExceptionCandidate(
    val id: String,
    val name: String,
    val avatar: String?,
)

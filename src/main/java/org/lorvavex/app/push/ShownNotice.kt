/*
 * Holds a shown notification's tag, id and post time.
 */
package org.lorvavex.app.push

data class ShownNotice(
    val tag: String?,
    val id: Int,
    val postedAt: Long
)

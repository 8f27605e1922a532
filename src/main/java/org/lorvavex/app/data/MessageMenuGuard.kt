/*
 * Three required boolean flags, one each for forward, copy and saveGif.
 */
package org.lorvavex.app.data

data class MessageMenuGuard(
    val forward: Boolean,
    val copy: Boolean,
    val saveGif: Boolean,
)

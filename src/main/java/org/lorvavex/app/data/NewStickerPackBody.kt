/*
 * Serializable title and public flag; private, so usable only within this file.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
private data class NewStickerPackBody(val title: String, val isPublic: Boolean)

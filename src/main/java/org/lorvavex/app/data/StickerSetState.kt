/*
 * Enumerates three sticker set states: own, installed or not installed.
 */
package org.lorvavex.app.data

enum class StickerSetState { Own, Installed, NotInstalled }

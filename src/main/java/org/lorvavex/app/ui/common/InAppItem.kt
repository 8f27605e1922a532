package org.lorvavex.app.ui.common

/** Один элемент in-app баннера. */
data class InAppItem(
    val chatId: String,
    val title: String,
    val text: String,
    val avatarId: String,
    val avatarPath: String?,
    val vibrate: Boolean = true,
    val banner: Boolean = true,
)

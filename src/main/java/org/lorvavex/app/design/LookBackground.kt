package org.lorvavex.app.design

/** What is painted behind a chat: a built-in background, a user-made gradient, or a photo. */
sealed interface LookBackground {
    data class Builtin(val theme: ChatBackground) : LookBackground
    data class Custom(val background: CustomBackground) : LookBackground
    data class Photo(val wallpaper: PhotoWallpaper) : LookBackground
}

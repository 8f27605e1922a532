package org.lorvavex.app.ui.chat

/** Procedural wallpaper kinds. */
enum class BackdropPattern {
    None, Dots, Grid,
}

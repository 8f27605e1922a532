package org.lorvavex.app.design

/** The chat wallpaper that should be drawn on screen: [nightBackground] while [night] is on. */
internal fun effectiveChatBackground(
    background: ChatBackground,
    nightBackground: ChatBackground,
    night: Boolean,
): ChatBackground =
    if (night) nightBackground else background

package org.lorvavex.app.ui.settings

import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.CustomTheme

/** Pick a built-in background and clear any picked image. */
private class EditorBackgroundSelect(
    private val update: (CustomTheme) -> Unit,
    private val draft: CustomTheme,
    private val base: ChatBackground,
) : () -> Unit {
    override fun invoke() {
        // The wallpaper is reset to null alongside the new base id; every other draft field is
        // copied unchanged.
        update(draft.copy(base = base.id, wallpaper = null))
    }
}

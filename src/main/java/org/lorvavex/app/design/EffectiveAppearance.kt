package org.lorvavex.app.design

/** The palette that should be drawn on screen; night forces [Appearance.Dark]. */
internal fun effectiveAppearance(appearance: Appearance, dark: Boolean): Appearance =
    if (dark) Appearance.Dark else appearance

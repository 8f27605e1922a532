package org.lorvavex.app.design

/** Everything the per-row theme resolution needs. */
data class ThemeInputs(
    val settings: ThemeSettings = ThemeSettings(),
    val night: ChatBackground? = null,
) {
    /**
     * The look governing one row: a live night override beats assignments, which beat the
     * general look.
     */
    fun lookFor(
        kind: ChatKind,
        chatRef: String?,
    ): ThemeLook {
        night?.let { return ThemeLook(LookBackground.Builtin(it)) }
        // The chat's own assignment is tried before its category's; a null chatRef goes straight
        // to the category.
        return listOfNotNull(chatRef, settings.categoryRef(kind)).firstNotNullOfOrNull { settings.look(it) } ?: settings.getGeneralLook()
    }
}

package org.lorvavex.app.ui.settings

/**
 * Closed set of menu choices; a `when` over it must handle both.
 */
enum class StoreMenuAction { Hide, Report }

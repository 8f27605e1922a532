package org.lorvavex.app.ui.common

/**
 * Four styles; adding one breaks every exhaustive when over this enum.
 */
enum class CapsuleStyle { Primary, PrimaryGradient, Secondary, Danger }

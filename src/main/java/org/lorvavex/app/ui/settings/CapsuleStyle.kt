package org.lorvavex.app.ui.settings

/** Capsule button variants. */
enum class CapsuleStyle { Primary, PrimaryGradient, Secondary, Danger }

package org.lorvavex.app.ui.auth.phone

/** Where the wizard sits. */
enum class PhoneStep { Welcome, Number, Code, TwoFactor, Password, Name, Attach, Qr, Legacy }

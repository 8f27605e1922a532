package org.lorvavex.app.ui.settings

/** A pending QR login request: its id and the requesting device. */
data class QrLoginRequest(val id: String, val device: String)

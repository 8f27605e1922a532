package org.lorvavex.app.miniapp

import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.MiniAppLaunchRequest

/** One open consent request: the app and its launch request. */
data class MiniAppConsent(
    val app: MiniAppCard,
    val request: MiniAppLaunchRequest
)

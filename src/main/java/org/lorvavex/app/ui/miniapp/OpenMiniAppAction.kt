package org.lorvavex.app.ui.miniapp

import org.lorvavex.app.data.MiniAppLaunchRequest

internal class OpenMiniAppAction(
    private val app: org.lorvavex.app.data.AppContainer,
    private val card: org.lorvavex.app.data.MiniAppCard
) {
    /**
     * Opens the card in "list" mode, using its id and ref() together.
     */
    operator fun invoke(): kotlin.Unit {
        app.miniApps.open(MiniAppLaunchRequest(mode = "list", botRef = card.id, launchRef = card.ref()))
    }
}

/*
 * Callable that opens the mini app for one list card, with launch source "list", the card's id,
 * and card.ref() as the hint.
 */
package org.lorvavex.app.ui.miniapp

import org.lorvavex.app.data.MiniAppLaunchRequest

internal class OpenMiniAppAction(
    private val app: org.lorvavex.app.data.AppContainer,
    private val card: org.lorvavex.app.data.MiniAppCard
) : () -> Unit {
    override operator fun invoke(): kotlin.Unit {
        app.miniApps.open(MiniAppLaunchRequest(source = "list", appId = card.id, hint = card.ref()))
    }
}

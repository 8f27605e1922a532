/*
 * Loads each address in turn through the app's Coil loader, bypassing the memory cache and
 * requesting 64-pixel images.
 */
package org.lorvavex.app.ui.chat

import coil.request.CachePolicy
import coil.request.ImageRequest
import org.lorvavex.app.design.EnergySettings

internal suspend fun ChatViewModel.preloadImages(
    addresses: List<String>,
    energy: EnergySettings,
) {
    for (address in addresses) {
        // Stop as soon as preloading gets switched off
        if (!energy.preloads) {
            break
        }
        val request = ImageRequest.Builder(app.appContext)
            .data(address)
            .memoryCachePolicy(CachePolicy.DISABLED)
            .size(64)
            .build()
        // Suspends until this request is done, so requests run one after another.
        app.imageLoader.execute(request)
    }
}

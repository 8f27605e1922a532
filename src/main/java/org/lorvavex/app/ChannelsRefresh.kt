package org.lorvavex.app

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelsFeature

// Forced channels refresh for the current user.
internal suspend fun refreshChannels(app: AppContainer) {
    // Any failure is swallowed, leaving channels as they were.
    try {
        ChannelsFeature.refresh(app.api, app.tokens.currentUserId(), force = true)
    } catch (e: Throwable) {}
}

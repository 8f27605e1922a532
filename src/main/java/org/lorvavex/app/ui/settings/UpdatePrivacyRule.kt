package org.lorvavex.app.ui.settings

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PrivacyRule
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/**
 * Saves a privacy rule and caches the rule the server confirms. On failure
 * the cache is restored from [previous], if there was one, and the reason
 * surfaces as a notice.
 */
internal suspend fun updatePrivacyRule(
    app: AppContainer,
    key: String,
    next: PrivacyRule,
    previous: PrivacyRule?,
    context: Context,
) {
    // The rule the server returns is cached instead of next, since it may differ from what was
    // sent. A null previous leaves the cache as it was.
    runCatching { app.api.setPrivacyRule(key, next) }
        .onSuccess { confirmed -> PrivacyCache.put(key, confirmed) }
        .onFailure { error ->
            if (previous != null) PrivacyCache.put(key, previous)
            Notices.show(error.explain(context.getString(R.string.common_failed_check_connection)))
        }
}

/*
 * Fetches one user's profile stories, returning any thrown failure as a failed Result.
 */
package org.lorvavex.app.ui.profile

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story

suspend fun AppContainer.loadStories(userId: String): Result<List<Story>> =
    runCatching { api.profileStories(userId) }

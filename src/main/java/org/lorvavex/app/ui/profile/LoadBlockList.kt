/*
 * Fetches the blocked users, returning any thrown failure as a failed Result.
 */
package org.lorvavex.app.ui.profile

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UserBasic

suspend fun AppContainer.loadBlockList(): Result<List<UserBasic>> =
    runCatching { api.blockedUsers() }

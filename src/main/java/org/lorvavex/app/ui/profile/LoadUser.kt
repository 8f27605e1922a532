/*
 * Fetches one user by id, returning any thrown failure as a failed Result.
 */
package org.lorvavex.app.ui.profile

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User

suspend fun AppContainer.loadUser(userId: String): Result<User> = runCatching { api.user(userId) }

/*
 * Fetches the full chat list; failures from the api call propagate unchanged.
 */
package org.lorvavex.app.ui.bots.groups

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat

internal suspend fun loadChats(app: AppContainer): List<Chat> = app.api.chats()

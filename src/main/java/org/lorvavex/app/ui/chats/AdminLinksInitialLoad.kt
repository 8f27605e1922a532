package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.AdminInviteLinks
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.InviteChatKind

/** Loads the chat's admin invite links through the screen's loader. */

internal suspend fun adminLinksInitialLoad(

  app: AppContainer,

  chatId: String, userId: String,

  dataState: androidx.compose.runtime.MutableState<AdminInviteLinks?>, loadFailedState: androidx.compose.runtime.MutableState<String?>,

  context: android.content.Context,

  kind: InviteChatKind, closingState: androidx.compose.runtime.MutableState<Boolean>, onBack: () -> Unit) = load(app, chatId, userId,

  dataState, loadFailedState, context, kind, closingState, onBack,

  true)

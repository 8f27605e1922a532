package org.lorvavex.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies live socket events to the pinned messages, the local drafts and the
 * synced settings.
 */
internal class SocketEventCollector(
    private val container: AppContainer,
    private val scope: CoroutineScope
) : FlowCollector<SocketEvent> {
    /**
     * Event types not matched below are ignored.
     */
    override suspend fun emit(value: SocketEvent) {
        when (value) {
            is SocketEvent.PinChanged -> {
                val message = value.message
                // A pinned event without a message is dropped, so the pins stay unchanged.
                if (value.pinned && message != null) {
                    container.pins.pinned(value.chatId, message)
                } else if (!value.pinned) {
                    container.pins.unpinned(value.chatId, value.messageId)
                }
            }
            is SocketEvent.MessageDeleted -> {
                // A single deletion goes through the list form so both deletion events share one
                // path.
                container.pins.deleted(value.chatId, listOf(value.messageId))
            }
            is SocketEvent.MessagesDeleted -> {
                container.pins.deleted(value.chatId, value.messageIds)
            }
            is SocketEvent.MessageEdited -> {
                container.pins.edited(value.message)
            }
            SocketEvent.DraftsCleared -> {
                // Best-effort: a failure while clearing the local drafts is ignored.
                runCatching { container.drafts.clearAll() }
            }
            is SocketEvent.SettingsChanged -> {
                // Route the changed synced setting to every owner of synced settings.
                container.appearanceSync.onRemote(value.key, value.value, value.version)
                // There is no runCatching here, so if an earlier owner throws, the later owners
                // miss the change and the exception leaves emit.
                container.notificationSettings.onRemote(value.key, value.value, value.version)
                container.linkPreviewSettings.onRemote(value.key, value.value, value.version)
            }
            else -> Unit
        }
    }
}

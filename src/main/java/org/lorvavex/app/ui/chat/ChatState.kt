package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.Message

/**
 * Immutable snapshot of the chat screen. Defaults describe a fresh open: loading is true and
 * hasMoreOlder is true until a load shows otherwise. Changes are made through copy.
 */
data class ChatState(
    val chat: Chat? = null,
    val messages: List<Message> = emptyList(),
    val myId: String? = null,
    val draft: String = "",
    val loading: Boolean = true,
    // Loading an older page.
    val loadingOlder: Boolean = false,
    val peerTyping: Boolean = false,
    val peerOnline: Boolean = false,
    val error: String? = null,
    // Own message in flight.
    val sending: Sending? = null,
    // Voice recording in progress.
    val recordingVoice: Boolean = false,
    val voiceLevel: Float = 0f,
    // Recording in circle mode.
    val recordsCircle: Boolean = false,
    // Recording locked, and cancel armed.
    val recordingLocked: Boolean = false,
    val recordingCancelArmed: Boolean = false,
    val recordingDuration: Double = 0.0,
    // Recent sound level samples for the waveform.
    val voiceLevels: List<Float> = emptyList(),
    val modeHint: String? = null,
    // Unread marker on open.
    val unreadOnOpen: String? = null,
    // Index of the shown pin.
    val pinnedIndex: Int = 0,
    // Outgoing message flight animation.
    val flight: String? = null,
    // Context actions: reply target and message being edited.
    val replyTo: Message? = null,
    val editing: Message? = null,
    // Bulk selection of message ids.
    val selecting: Boolean = false,
    val selected: Set<String> = emptySet(),
    // Message to jump to.
    val jump: Jump? = null,
    // A jump is in progress.
    val jumping: Boolean = false,
    // Open comment sheet.
    val openComments: String? = null,
    // Whether older history may remain.
    val hasMoreOlder: Boolean = true,
) {
    /**
     * Id of the final entry in messages, so its meaning follows the list's order. It is null while
     * messages is empty, including before the first load.
     */
    val lastMessageId: String? get() = messages.lastOrNull()?.id
}

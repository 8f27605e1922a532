package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.Chat

// A group chat with a call in progress and the number of people in it.
data class OngoingGroupCall(val chat: Chat, val people: Int)

package org.lorvavex.app.calls

/** The chat of the group call in [state]; null while idle. */
fun getChatId(state: GroupCallState): String? = state.chatId

/** The chat name of the group call in [state]; empty while idle. */
fun getChatName(state: GroupCallState): String = state.chatName

/** Whether the group call in [state] is a video call. */
fun getVideo(state: GroupCallState): Boolean = state.video

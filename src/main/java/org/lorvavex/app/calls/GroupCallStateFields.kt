package org.lorvavex.app.calls

/** ID чата звонка; для Idle — null. */
val GroupCallState.chatId: String? get() = when (this) {
    is GroupCallState.Joining -> chatId
    is GroupCallState.Active -> chatId
    is GroupCallState.Refused -> chatId
    // Refused keeps its chat id; only Idle yields null, which stops the offer and retry paths.
    GroupCallState.Idle -> null
}

/** Название чата; для Idle — пустая строка. */
val GroupCallState.chatName: String get() = when (this) {
    is GroupCallState.Joining -> chatName
    is GroupCallState.Active -> chatName
    is GroupCallState.Refused -> chatName
    // Idle gives an empty string, never null; check the state, not the name, to detect no call.
    GroupCallState.Idle -> ""
}

/** Видео — только для Joining и Active. */
val GroupCallState.video: Boolean get() = when (this) {
    is GroupCallState.Joining -> video
    is GroupCallState.Active -> video
    else -> false
}

/** Отправитель события, если он у события есть. */
internal val GroupCallEvent.from: String? get() = when (this) {
    is GroupCallEvent.Offer -> from
    is GroupCallEvent.Answer -> from
    is GroupCallEvent.Candidate -> from
    is GroupCallEvent.Renegotiate -> from
    is GroupCallEvent.RenegotiateAnswer -> from
    is GroupCallEvent.Quality -> from
    is GroupCallEvent.VideoState -> from
    is GroupCallEvent.Screen -> from
    is GroupCallEvent.UserJoined -> user.userId
    else -> null
}

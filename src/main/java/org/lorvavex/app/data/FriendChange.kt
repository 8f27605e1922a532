package org.lorvavex.app.data

/** Что изменилось в дружеской связи с пользователем. */
enum class FriendChange {
    /** Пришёл запрос в друзья. */
    RequestReceived,
    /** Запрос приняли. */
    RequestAccepted,
    /** Связь удалена. */
    Removed,
}

package org.lorvavex.app.push

/** Что с каналом оповещений сейчас. */
data class ChannelState(
    /** Канал уже создан. */
    val exists: Boolean,
    /** Запрещён в настройках телефона. */
    val blocked: Boolean,
    /** Звук канала изменён. */
    val soundChanged: Boolean,
)

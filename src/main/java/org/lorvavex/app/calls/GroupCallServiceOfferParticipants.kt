package org.lorvavex.app.calls

/**
 * Предлагаем связь каждому собеседнику и запрашиваем у него качество.
 * Прерываемся, если звонок сменился.
 */
suspend fun offerParticipants(others: List<GroupParticipant>, gen: Int, service: GroupCallService) {
    others.forEach { p ->
        if (gen != service.generation) return
        // A null offer skips only this user; a stale generation or missing chat id stops the whole
        // loop.
        val offer = service.media.connect(p.userId, true) ?: return@forEach
        if (gen != service.generation) return
        val chatId = service._state.value.chatId ?: return
        service.socket.groupCallOffer(chatId, p.userId, offer)
        service.askQuality(chatId, p.userId)
    }
}

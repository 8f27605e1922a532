package org.lorvavex.app.calls

import kotlinx.coroutines.delay

/** Через 8 секунд снимаем флаг повторного входа, если звонок тот же. */
suspend fun clearRejoining(gen: Int, service: GroupCallService) {
    delay(8_000)
    // An older call's timer must not clear a newer call's flag.
    if (gen != service.generation) return
    service._rejoining.value = false
}

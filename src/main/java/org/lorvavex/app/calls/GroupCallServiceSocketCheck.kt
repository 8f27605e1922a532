package org.lorvavex.app.calls

import android.util.Log

import kotlinx.coroutines.delay

import org.lorvavex.app.R

/**
 * Если за 30 секунд сокет так и не подключился, звонок завершается.
 */
suspend fun awaitSocketConnected(gen: Int, service: GroupCallService) {
    delay(30_000)
    if (gen != service.generation) return
    // Only the state at the 30-second mark counts; drops and reconnects before then are ignored.
    if (!service.socket.connected.value) {
        Log.w("GroupCall", "сокет не вернулся — звонок закончен")
        service.refuse(R.string.groupcall_no_server)
    }
}

package org.lorvavex.app.calls

import android.util.Log

import kotlinx.coroutines.delay

import org.lorvavex.app.R

/**
 * Если через 8 секунд звонок всё ещё в состоянии входа, сервер не ответил — отказываемся.
 */
suspend fun awaitParticipants(gen: Int, service: GroupCallService) {
    delay(8000)
    // A newer call has bumped generation, so this old timer must not refuse it.
    if (gen != service.generation) return
    if (service._state.value is GroupCallState.Joining) {
        Log.w("GroupCall", "сервер не ответил на вход в групповой звонок")
        service.refuse(R.string.groupcall_no_server)
    }
}

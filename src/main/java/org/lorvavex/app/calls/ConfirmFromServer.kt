package org.lorvavex.app.calls

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.lorvavex.app.R

private suspend fun CallService.confirmFromServer(gen: Int) {
    // Вызов из пуша: ждём подключения сокета до минуты, затем ещё 5 с подтверждения от сервера;
    // если подтверждения нет, звонок уже закончился.
    val up = withTimeoutOrNull(60_000) { connectedSignal() } != null
    // If the socket stays down for a minute, the call is left alone and not ended.
    if (!up || gen != generation) return
    delay(5_000)
    if (gen != generation || confirmed) return
    val state = _state.value
    // Only an incoming or connecting call is ended here. Active or ended calls stay.
    if (state !is CallState.Incoming && state !is CallState.Connecting) return
    Log.i("Calls", "вызова из пуша на сервере нет — звонок уже закончился")
    finish(R.string.call_end_already_over, false)
}

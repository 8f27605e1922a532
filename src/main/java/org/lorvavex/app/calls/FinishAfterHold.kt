package org.lorvavex.app.calls

import kotlinx.coroutines.delay

/** Спустя [holdMs] убрать экран окончания звонка, если за это время не начался новый. */
private suspend fun CallService.finishAfterHold(holdMs: Long, gen: Int) {
    delay(holdMs)
    // A new call began during the hold, so its screen must stay.
    if (gen != generation) return
    if (_state.value is CallState.Ended) {
        _minimized.value = false
        _state.value = CallState.Idle
    }
}

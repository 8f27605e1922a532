package org.lorvavex.app.calls

import kotlinx.coroutines.flow.first

/** Ждёт, пока сокет сигнализации подключится. */
internal suspend fun CallService.connectedSignal(): Boolean = socket.connected.first { it }

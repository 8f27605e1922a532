package org.lorvavex.app.data

import kotlinx.serialization.json.JsonObject

/** Событие сокета в сыром виде: имя ([name]) и тело ([envelope]). */
data class OutboundWireEvent(val name: String, val envelope: Envelope) : SocketEvent {
    /** Тело события как JSON-объект. */
    data class Envelope(val json: JsonObject)
}

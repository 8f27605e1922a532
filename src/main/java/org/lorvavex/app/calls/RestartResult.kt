package org.lorvavex.app.calls

/** Rezultat żądania ponownego startu multimediów połączenia. */
enum class RestartResult {
    Sent,

    Busy,

    Failed,
}

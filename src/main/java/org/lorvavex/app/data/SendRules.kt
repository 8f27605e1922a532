package org.lorvavex.app.data

// Правила очереди отправки.

/// Забирает из очереди отклонённое сообщение по clientId; пустой
/// clientId ничего не забирает.
fun <T> MutableMap<String, T>.takeRejected(clientId: String?): T? =
    clientId?.ifBlank { null }?.let { remove(it) }

/// Пауза перед следующей отправкой, мс: отметки старше окна
/// выбрасываются; 0 — в окне есть место, можно слать сразу.
fun paceDelay(sent: ArrayDeque<Long>, now: Long, burst: Int, windowMs: Long = 1_000L): Long {
    // This only drops expired stamps; the caller records each send. Burst must be at least 1, or
    // an empty deque fails on first().
    while (sent.isNotEmpty() && now - sent.first() >= windowMs) sent.removeFirst()
    // Burst 3, stamps 0, 200, 400, now 500: wait 1000 - 500 + 1 = 501 ms.
    if (sent.size < burst) return 0L
    // +1: ожидание заканчивается уже за границей окна.
    return windowMs - (now - sent.first()) + 1L
}

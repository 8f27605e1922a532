package org.lorvavex.app.calls

/** Предикат ожидания сокета: пропускает только значение true. */
internal suspend fun awaitSocketPredicate(value: Boolean): Boolean = value

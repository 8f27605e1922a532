package org.lorvavex.app.security

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/** Хранилище настроек блокировки. */
internal val Context.lockStore: DataStore<Preferences> by preferencesDataStore("lock")

/** Время ожидания на экране блокировки, после которого виден выход. */
const val LOCK_ESCAPE_AFTER_MS = 15_000L

/**
 * Что сделать, когда приложение снова на экране: спросить ключ устройства,
 * снять блокировку или заблокировать после долгого отсутствия.
 *
 * Если ключа устройства нет, спросить нечем, и блокировка снимается.
 */
fun lockOnReturn(
    enabled: Boolean,
    locked: Boolean,
    canConfirm: Boolean,
    awayMs: Long?,
    delayMs: Long,
): LockOnReturn = when {
    !enabled -> LockOnReturn.Nothing
    // Checked before canConfirm, so a lock already on with no device credential to ask for is
    // released rather than left standing.
    locked -> if (canConfirm) LockOnReturn.Ask else LockOnReturn.Release
    !canConfirm -> LockOnReturn.Nothing
    // A null awayMs never locks. The bound is inclusive, so with delayMs 0, even awayMs 0 locks.
    awayMs != null && awayMs >= delayMs -> LockOnReturn.Lock
    else -> LockOnReturn.Nothing
}

/** Виден ли выход с экрана блокировки: после неудачной попытки или после ожидания. */
fun lockEscapeVisible(failures: Int, waited: Boolean): Boolean =
    failures > 0 || waited

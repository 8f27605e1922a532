package org.lorvavex.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

/**
 * Конфигурация приложения: базовый URL сервера.
 *
 * Значение персистится в DataStore ([serverStore]).
 */
object AppConfig {

    /** Override, перекрывающий сохранённый URL. */
    @Volatile
    internal var mockOverride: String? = null

    private val key = stringPreferencesKey("url")

    /** Сохранённый URL; до [load]/[set] — значение по умолчанию. */
    @Volatile
    private var stored: String = "https://api.example"

    /** Текущий базовый URL: override, если задан, иначе сохранённый. */
    val serverUrl: String get() = mockOverride ?: stored

    /** Значение по умолчанию. */
    val defaultUrl: String get() = "https://api.example"

    /** Прочитать сохранённый URL с диска; пустое значение игнорируется. */
    suspend fun load(context: Context) {
        // Only the current snapshot is read; later changes to the store do not update stored.
        val saved = context.serverStore.data.first()[key]
        if (!saved.isNullOrBlank()) stored = saved
    }

    /**
     * Принять введённый пользователем URL, нормализовать, сохранить и применить сразу
     * ([serverUrl] читается геттером).
     */
    suspend fun set(context: Context, url: String) {
        val normalized = normalize(url)
        // The in-memory value changes before the disk write, so serverUrl switches even if
        // persisting fails.
        stored = normalized
        context.serverStore.edit { it[key] = normalized }
    }

    /**
     * Нормализовать ввод: обрезать пробелы и завершающий `/`, пустое → по умолчанию.
     * Без схемы — **https**, кроме localhost/частных адресов, где остаётся **http**.
     */
    fun normalize(raw: String): String {
        val trimmed = raw.trim().removeSuffix("/")
        if (trimmed.isEmpty()) return "https://api.example"
        // Scheme checks ignore case and the scheme is kept in lower case; the host checks below
        // look at the host part (exact "localhost" or the private address ranges).
        if (trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)) {
            return trimmed.substringBefore("://").lowercase() + "://" + trimmed.substringAfter("://")
        }
        // Без схемы: localhost / частные сети → http (локальный LAN-dev, TLS там нет); иначе https.
        val host = trimmed.substringBefore('/').substringBefore(':')
        return if (host == "localhost" ||
            trimmed.startsWith("10.") ||
            trimmed.startsWith("192.168.") ||
            (trimmed.startsWith("172.") && (host.split('.').getOrNull(1)?.toIntOrNull() ?: -1) in 16..31)
        ) {
            "http://$trimmed"
        } else {
            "https://$trimmed"
        }
    }
}

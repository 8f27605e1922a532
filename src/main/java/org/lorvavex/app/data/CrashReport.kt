package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Отчёт о сбое на клиенте. [screen] — экран, где он произошёл; по умолчанию
 * пусто.
 */
@Serializable
data class CrashReport(
    val name: String,
    val reason: String,
    val stack: String,
    val version: String,
    val device: String,
    val system: String,
    val screen: String = "",
)

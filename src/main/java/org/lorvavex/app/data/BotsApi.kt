package org.lorvavex.app.data

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * HTTP-обёртки для эндпоинтов multi-bot-платформы.
 *
 * Методы:
 *  - GET  /bots/config             — `nestId`, `caps`, `v`.
 *  - GET  /bots/profile/:username  — публичные данные бота.
 *  - POST /bots/press              — нажатие inline-кнопки.
 */

/**
 * Текущий конфиг multi-bot-платформы. Если сервер ответил 404 —
 * возвращает `null`, остальные ошибки пробрасываются.
 */
suspend fun Api.botsConfig(): BotsConfig? = try {
    codec.decodeFromString(BotsConfig.serializer(), raw(verb = "GET", path = "/bots/config"))
} catch (e: ApiException) {
    if (e.status == 404) null else throw e
}

/** Публичный профиль бота по id или `@username`; на 404 — `null`. */
suspend fun Api.botProfile(idOrUsername: String): BotProfile? {
    // Dropping the leading "@" makes "@name" and "name" request the same path.
    val encoded = URLEncoder.encode(idOrUsername.removePrefix("@"), "UTF-8")
        .replace("+", "%20")
    return try {
        codec.decodeFromString(BotProfile.serializer(), raw(verb = "GET", path = "/bots/profile/$encoded"))
    } catch (e: ApiException) {
        if (e.status == 404) null else throw e
    }
}

/** Нажатие inline-кнопки бота под сообщением. */
suspend fun Api.botPress(messageId: String, buttonId: String): BotPressAnswer? {
    val body = codec.encodeToString(
        JsonObject.serializer(),
        buildJsonObject {
            put("messageId", JsonPrimitive(messageId))
            put("buttonId", JsonPrimitive(buttonId))
        },
    )
    return try {
        codec.decodeFromString(BotPressAnswer.serializer(), raw(verb = "POST", path = "/bots/press", body = body))
    } catch (e: ApiException) {
        // При ошибке API пробуем всё равно распарсить JSON-тело ответа.
        // Если не вышло — пробрасываем.
        val raw = e.raw
        raw?.let {
            runCatching { codec.decodeFromString(BotPressAnswer.serializer(), it) }.getOrNull()
        } ?: throw e
    }
}

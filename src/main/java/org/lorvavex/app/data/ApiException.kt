package org.lorvavex.app.data

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * HTTP-ошибка сервера. Сырое тело ответа (структурированный JSON `{error,code,...}`)
 * сохраняем в [raw].
 */
class ApiException(val status: Int, override val message: String, val raw: String? = null) : IOException(message) {

    /** `code` из тела ответа, иначе null. */
    val code: String? get() = serverCode()

    /** `ticket` из тела ответа (второй фактор при привязке телефона), иначе null. */
    val ticket: String? get() = field("ticket")

    private fun field(name: String): String? = raw?.let {
        runCatching { ((Json.parseToJsonElement(it) as? JsonObject)?.get(name) as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.getOrNull()
    }
}

package org.lorvavex.app.data

import java.io.IOException

/**
 * HTTP-ошибка сервера. Сырое тело ответа (структурированный JSON `{error,code,...}`)
 * сохраняем в [raw].
 */
class ApiException(val status: Int, override val message: String, val raw: String? = null) : IOException(message)

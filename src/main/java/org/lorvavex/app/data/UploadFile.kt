/*
 * Uploads a local file to the chat server and returns the decoded Upload. The file is checked
 * before any network work, then streamed as a multipart form part through ProgressBody so
 * onProgress can report progress, and posted with the current bearer token. Server rejections
 * become UnauthorizedException or ApiException.
 */
package org.lorvavex.app.data

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

import okhttp3.MultipartBody
import okhttp3.Request

import org.lorvavex.app.R

/** Загрузка файла в чат с прогрессом. Свои коды ошибок: 410 — файла нет или он пустой,
 *  413 — больше 50 МБ, 415 — запрещённый тип файла. На 401, если токен сейчас не
 *  обновляется и остался прежним, вызывается [onUnauthorized]. */
internal suspend fun Api.upload(
    file: File,
    filename: String,
    mimeType: String,
    onProgress: (Float) -> Unit = {},
): Upload = withContext(Dispatchers.IO) {
    // A missing, non-regular or zero-length file fails at once with 410, before size or type
    // checks.
    if (!file.isFile || file.length() == 0L) {
        throw ApiException(410, text(R.string.data_file_gone, "Файл уже удалён"))
    }
    // 50 МБ
    if (file.length() > 52_428_800L) {
        throw ApiException(413, text(R.string.data_file_too_big, "Файл больше 50 МБ — столько сервер не примет"))
    }
    if (isBlockedFile(filename)) {
        throw ApiException(415, text(R.string.data_file_type_blocked, "Такие файлы отправлять нельзя"))
    }
    // No stored token means no request is sent at all.
    val token = tokens.current() ?: throw UnauthorizedException()
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", filename, ProgressBody(file, uploadMediaType(mimeType), onProgress))
        .build()
    val request = Request.Builder()
        .url("$base/messages/upload")
        .header("Authorization", "Bearer $token")
        .post(body)
        .build()
    // execute blocks, which is why the whole body runs on Dispatchers.IO; use closes the response.
    client.newCall(request).execute().use { response ->
        val text = response.body!!.string()
        if (response.code == 401) {
            // onUnauthorized fires only when renewing reads zero and the token sent is still
            // current; if the token changed meanwhile, the 401 concerns a stale token.
            if (renewing.get() == 0 && tokens.current() == token) onUnauthorized()
            throw UnauthorizedException()
        }
        if (!response.isSuccessful) {
            // Decoding failure or a null error field falls back to the generic upload message.
            val reason = runCatching { json.decodeFromString<ErrorResponse>(text).error }.getOrNull()
            throw ApiException(response.code, reason ?: text(R.string.data_upload_failed, "Не удалось отправить файл"))
        }
        json.decodeFromString<Upload>(text)
    }
}

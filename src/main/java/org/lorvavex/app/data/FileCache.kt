/*
 * Downloads URLs into a media folder under the app cache, naming each file by a hash of its URL,
 * and reports the result as a flow of Download states. The download method answers file: URLs and
 * non-empty cached copies at once. Otherwise it streams the response body into a temporary .part
 * file in the same folder and renames it to the hashed name only after the whole body has been
 * read. The cached, diskSize and clear methods read or empty that same folder.
 */
package org.lorvavex.app.data

import android.content.Context
import android.util.Log
import org.lorvavex.app.R
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Кэш скачанных файлов: скачивание идёт во временный `.part`, который становится
 * настоящим файлом, лишь когда пришёл целиком.
 */
class FileCache(context: Context, private val http: OkHttpClient) {

    private val root = File(context.cacheDir, "media")

    private fun nameFor(url: String): String {
        // The name uses the first 40 hex characters of the SHA-256 digest, so the same URL always
        // maps to the same file.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(40)
        val ext = url.substringBefore('?').substringBefore('#')
            .substringAfterLast('/').substringAfterLast('.', "")
            .takeIf { it.length in 1..5 && it.all(Char::isLetterOrDigit) }
        return "$hash.${ext ?: "bin"}"
    }

    /**
     * A zero-length file counts as absent, so an empty leftover is downloaded again.
     */
    fun cached(url: String): File? =
        File(root, nameFor(url)).takeIf { it.exists() && it.length() > 0 }

    /** Скачивает файл. Уже на диске или локальный источник — отвечает сразу. */
    fun download(url: String): Flow<Download> = flow {
        // A file: URL is never copied into the cache, and a missing local file yields Failed.
        localFile(url)?.let {
            emit(
                if (it.exists()) Download.Done(it)
                else Download.Failed(text(R.string.data_file_gone, "Файл уже удалён"))
            )
            return@flow
        }
        cached(url)?.let { emit(Download.Done(it)); return@flow }
        if (!root.exists()) root.mkdirs()
        val file = File(root, nameFor(url))
        // Временный файл лежит в том же каталоге, что и цель: так `renameTo`
        // остаётся в пределах одной файловой системы.
        var partial: File? = null
        try {
            // The temp file is kept in partial so that both catch blocks can delete it.
            val part = File.createTempFile("${nameFor(url)}-", ".part", root).also { partial = it }
            val response = http.newCall(Request.Builder().url(url).build()).execute()
            response.use { resp ->
                if (!resp.isSuccessful) {
                    part.delete()
                    emit(Download.Failed(
                        text(R.string.server_answered, "Сервер ответил ${resp.code}", resp.code)))
                    return@flow
                }
                val body = resp.body!!
                val total = body.contentLength()
                var received = 0L
                body.byteStream().use { input ->
                    part.outputStream().use { out ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked before each chunk, so a cancelled collector
                            // stops reading promptly.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read == -1) break
                            out.write(buffer, 0, read)
                            received += read
                            // Progress is reported only when the length is known. For example,
                            // 131072 of 524288 bytes emits 0.25.
                            if (total > 0) emit(Download.Progress(received.toFloat() / total))
                        }
                    }
                }
            }
            // Если переименовать не вышло, но целевой файл уже есть и не пуст — годится он.
            if (part.renameTo(file) || (file.exists() && file.length() > 0)) {
                part.delete()
            } else {
                part.delete()
                emit(Download.Failed(
                    text(R.string.data_save_failed, "Не удалось сохранить")))
                return@flow
            }
            emit(Download.Done(file))
        } catch (e: CancellationException) {
            partial?.delete()
            throw e
        } catch (e: Exception) {
            Log.w("FileCache", "не скачалось: ${e.message}")
            partial?.delete()
            emit(Download.Failed(
                text(R.string.data_download_failed, "Не удалось скачать")))
        }
    }.flowOn(Dispatchers.IO)

    private fun localFile(url: String): File? {
        if (!url.startsWith("file:", ignoreCase = true)) return null
        // An unparsable file: URL returns null, and the caller then treats it as a remote URL.
        return runCatching { File(URI(url)) }.getOrNull()
    }

    /**
     * Only top-level entries are summed, and the result is 0 when the folder does not exist.
     */
    fun diskSize(): Long = root.listFiles()?.sumOf { it.length() } ?: 0L

    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        root.listFiles()?.forEach { it.delete() }
    }
}

package org.lorvavex.app.data

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Сохранение сообщений и чатов на устройстве.
 */
class Cache(
    context: Context,
    private val tokens: TokenStore,
) {
    private val filesDir = context.applicationContext.filesDir
    /**
     * Unknown keys are ignored and bad values fall back to defaults, so snapshots with other
     * fields still decode.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    private fun root(): File = File(filesDir, "cache")

    /**
     * Папка текущего пользователя. id идёт в путь — оставляем только буквы,
     * цифры и '-', иначе id может стать обходом пути.
     * Нет id — возвращаем null, кэш не используется.
     */
    private suspend fun dir(): File? {
        // Only letters, digits and '-' survive, so the id cannot carry '/' or '..'; an id that is
        // empty after filtering disables the cache.
        val uid = tokens.currentUserId()?.filter { it.isLetterOrDigit() || it == '-' }
        if (uid.isNullOrEmpty()) return null
        val root = root()
        dropLegacy(root)
        val dir = File(root, "u-$uid")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Файлы, лежащие прямо в корне кэша, — старый кэш без папок по id.
     * При первом обращении удаляем их, чтобы они не попали в чужой профиль.
     * Разово на процесс — флаг legacyChecked.
     */
    @Volatile private var legacyChecked = false
    private fun dropLegacy(root: File) {
        if (legacyChecked) return
        // Only plain files go; the u-* user folders stay. A missing root gives null from
        // listFiles, and nothing is deleted.
        root.listFiles()?.filter { it.isFile }?.forEach { it.delete() }
        legacyChecked = true
    }

    private suspend fun chatsFile(): File? = dir()?.resolve("chats.json")
    private suspend fun messagesFile(chatId: String): File? =
        // в имени файла из id оставляем только буквы, цифры и '-', не длиннее 64 символов
        dir()?.resolve("messages-${chatId.filter { it.isLetterOrDigit() || it == '-' }.take(64)}.json")

    suspend fun loadChats(): List<Chat> = withContext(Dispatchers.IO) { read<Chat>(chatsFile()) }

    suspend fun saveChats(chats: List<Chat>) = withContext(Dispatchers.IO) {
        write(chatsFile(), chats)
    }

    suspend fun loadMessages(chatId: String): List<Message> =
        withContext(Dispatchers.IO) { read<Message>(messagesFile(chatId)) }

    suspend fun saveMessages(chatId: String, messages: List<Message>) = withContext(Dispatchers.IO) {
        // сообщения с pending на диск не кладём, храним последние MAX_MESSAGES
        write(messagesFile(chatId), messages.filter { !it.pending }.takeLast(MAX_MESSAGES))
    }

    private suspend inline fun <reified T> read(file: File?): List<T> = withContext(Dispatchers.IO) {
        if (file == null || !file.exists()) return@withContext emptyList()
        // битый снимок не роняет чтение: файл стираем, отдаём пустой список
        runCatching { json.decodeFromString<List<T>>(file.readText()) }
            .getOrElse {
                Log.w(TAG, "снимок не читается, беру с сервера: ${it.message}")
                // Deleting the broken snapshot stops every later load from failing on it again.
                file.delete()
                emptyList()
            }
    }

    private suspend inline fun <reified T> write(file: File?, value: List<T>) {
        withContext(Dispatchers.IO) {
            if (file == null) return@withContext
            // A failed write is only logged, so callers never see an error.
            runCatching { file.writeText(json.encodeToString(value)) }
                .onFailure { Log.w(TAG, "снимок не сохранился: ${it.message}") }
        }
    }

    suspend fun clear(userId: String?) {
        withContext(Dispatchers.IO) {
            val uid = userId?.filter { it.isLetterOrDigit() || it == '-' }
            // Same filter as dir(), so the deleted folder matches the one dir() built for that id.
            if (!uid.isNullOrEmpty()) File(root(), "u-$uid").deleteRecursively()
            // и файлы старого кэша в корне
            dropLegacy(root())
        }
    }

    private companion object {
        const val TAG = "Cache"
        const val MAX_MESSAGES = 200
    }
}

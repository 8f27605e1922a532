package org.lorvavex.app.data

import java.io.File
import kotlinx.serialization.Serializable

/** Сериализуемое представление одного источника для дискового хранения. */
@Serializable
data class StoredSource(
    val path: String,
    val filename: String,
    val mimeType: String,
    val type: String,
    val duration: Double? = null,
    val temporary: Boolean = false,
    val sendingLabel: String? = null,
    val size: Long = 0,
    val width: Int? = null,
    val height: Int? = null,
    val posterPath: String? = null,
)

/**
 * Отправка, сохранённая на диск; при восстановлении её файлы проверяются по существованию.
 */
@Serializable
data class StoredUpload(
    val clientId: String,
    val chatId: String,
    val caption: String,
    val replyToId: String? = null,
    val createdAt: String,
    val label: String,
    val files: List<StoredSource>,
)

/**
 * sizes may be shorter than sources, and a missing entry is stored as 0, the StoredSource default.
 * The poster path is stored without checking that the file exists.
 */
fun PendingUpload.stored() = StoredUpload(
    clientId = clientId,
    chatId = chatId,
    caption = caption,
    replyToId = replyToId,
    createdAt = createdAt,
    label = label,
    files = sources.mapIndexed { i, source ->
        StoredSource(
            path = source.file.path,
            filename = source.filename,
            mimeType = source.mimeType,
            type = source.type,
            duration = source.duration,
            temporary = source.temporary,
            sendingLabel = source.sendingLabel,
            size = sizes.getOrNull(i) ?: 0L,
            width = source.width,
            height = source.height,
            posterPath = source.poster?.path,
        )
    },
)

/** Восстановить отправку с диска; null, если файлов нет или какого-то из них уже нет. */
fun StoredUpload.restore(exists: (String) -> Boolean): PendingUpload? {
    // A single missing main file drops the whole upload. An empty list also gives null, so a
    // restored upload always has a source.
    if (files.isEmpty() || files.any { !exists(it.path) }) return null
    // A missing poster only clears that poster to null, and the upload is still restored.
    return PendingUpload(
        clientId = clientId,
        chatId = chatId,
        sources = files.map { f ->
            PreparedAttachment(
                file = File(f.path),
                filename = f.filename,
                mimeType = f.mimeType,
                type = f.type,
                duration = f.duration,
                temporary = f.temporary,
                sendingLabel = f.sendingLabel,
                width = f.width,
                height = f.height,
                poster = f.posterPath?.let { File(it) }?.takeIf { exists(it.path) },
            )
        },
        sizes = files.map { it.size },
        caption = caption,
        replyToId = replyToId,
        createdAt = createdAt,
        label = label,
    )
}

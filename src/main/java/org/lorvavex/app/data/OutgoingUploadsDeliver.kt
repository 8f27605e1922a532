/*
 * Called by deliver under the chat lock; uploaded is kept across retries, so each attempt resumes
 * after the last finished file.
 */
package org.lorvavex.app.data

import java.util.concurrent.CancellationException

/**
 * Загрузить недостающие файлы (по одному, с прогрессом) и отправить само сообщение. Возвращает
 * отправленное сообщение либо бросает CancellationException, если после загрузки файлов
 * пользователь уже вышел из аккаунта или отправка отменена.
 */
internal suspend fun OutgoingUploads.deliverUpload(
    item: PendingUpload,
    owner: String,
    uploaded: MutableList<Attachment>,
): Outgoing {
    // Indices below uploaded.size were done by an earlier attempt: with three sources and two
    // uploaded, only index 2 is sent.
    item.sources.forEachIndexed { i, source ->
        if (i >= uploaded.size) {
            val label = labelFor(item.sources, i)
            change(item.clientId) { it.copy(uploading = true, progress = 0f, label = label) }
            val info = api.upload(source.file, source.filename, source.mimeType) { progress ->
                change(item.clientId) { it.copy(progress = progress) }
            }
            // The poster upload runs before the append, so a transient poster failure uploads this
            // file again on retry.
            uploaded += Attachment(
                info.url,
                source.type,
                info.filename ?: source.filename,
                info.size,
                source.duration,
                source.width,
                source.height,
                uploadPoster(source),
            )
        }
    }
    val current = tokens.currentUserId()
    // Throwing cancellation rather than a plain exception makes deliver rethrow it instead of
    // retrying or reporting a failure.
    if (current != owner) throw CancellationException("вышли из учётной записи")
    val stillThere = _items.value.any { it.clientId == item.clientId }
    if (!stillThere) throw CancellationException("отменено")
    return socket.sendMessage(
        item.chatId, item.caption, uploaded.first().type, uploaded.toList(), item.replyToId,
        clientId = item.clientId,
    )
}

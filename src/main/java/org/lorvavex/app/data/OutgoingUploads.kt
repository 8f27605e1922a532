package org.lorvavex.app.data

import java.io.File
import android.net.Uri
import android.util.Log
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.lorvavex.app.R
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.ServerText
import org.lorvavex.app.ui.common.Notices
import kotlin.jvm.internal.Ref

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

/**
 * Исходящие вложения.
 *
 * Файлы закачиваются на сервер в фоне, отправки одного диалога идут по очереди.
 * Список отправок хранится на диске в кэше аккаунта и подхватывается после
 * перезапуска; при обрыве связи отправка ждёт сети и повторяется сама.
 */
class OutgoingUploads(
    internal val api: Api,
    internal val socket: SocketClient,
    internal val tokens: TokenStore,
    private val scope: CoroutineScope,
) {

    /** Пользователь, чья очередь сейчас в памяти; на диск пишется только под ним. */
    @Volatile
    internal var owner: String? = null

    internal val _items = MutableStateFlow<List<PendingUpload>>(emptyList())
    val items: StateFlow<List<PendingUpload>> = _items.asStateFlow()

    /**
     * tryEmit never suspends; when more than 16 notices are waiting, the oldest is dropped.
     */
    private val _notices =
        MutableSharedFlow<UploadNotice>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val notices: SharedFlow<UploadNotice> = _notices.asSharedFlow()

    /** Отправки, которые сейчас летят, — чтобы уметь отменить каждую по отдельности. */
    private val jobs = HashMap<String, Job>()

    /** Отправки одного диалога идут **по одной**, в том порядке, в каком их поставили. */
    private val chatLocks = HashMap<String, Mutex>()

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        coerceInputValues = true
    }

    /** Будит [saver], когда очередь пора записать на диск. */
    internal val saveWake = Channel<Unit>(Channel.CONFLATED)

    init {
        // Очередь принадлежит вошедшему пользователю: при смене аккаунта прежние
        // отправки отменяются, а сохранённые на диске под новым — подхватываются.
        scope.launch {
            var started = false
            var previous: String? = null
            tokens.userId.distinctUntilChanged().collect { id ->
                if (started && previous != null) {
                    owner = null
                    dropAll()
                }
                started = true
                previous = id
                // The stored list is read before owner is set. A save under the new owner with the
                // still empty list deletes the file, but the records are already in memory and
                // adopt writes them back.
                val stored = readUploads(id)
                owner = id
                adopt(stored)
            }
        }
        // Пишем на диск, только когда меняется то, что на диск и попадает.
        scope.launch {
            // Only the stored form is compared, so progress and label updates do not trigger a
            // disk write.
            _items.map { list -> list.map { it.stored() } }
                .distinctUntilChanged()
                .collect { saveWake.trySend(Unit) }
        }
        scope.launch { saver() }
    }

    /**
     * One mutex per chat, created on first use and kept for the lifetime of the instance.
     */
    private fun lockFor(chatId: String): Mutex = synchronized(chatLocks) {
        chatLocks.getOrPut(chatId) { Mutex() }
    }

    /** Отправки этого диалога. */
    fun of(chatId: String): List<PendingUpload> = _items.value.filter { it.chatId == chatId }

    /**
     * Ставит файлы в очередь и сразу начинает их отправку. Возвращает черновик
     * отправки.
     */
    fun enqueue(chatId: String, sources: List<PreparedAttachment>, caption: String?, replyToId: String?): PendingUpload {
        val item = PendingUpload(
            clientId = "a-" + UUID.randomUUID(),
            chatId = chatId,
            sources = sources,
            sizes = sources.map { runCatching { it.file.length() }.getOrDefault(0L) },
            caption = caption,
            replyToId = replyToId,
            createdAt = Instant.now().toString(),
            label = labelFor(sources, 0),
        )
        // The item goes into the list before its job starts, because deliver quits at once when
        // its clientId is not in the list.
        _items.update { it + item }
        // The job starts lazily so it is in jobs before it can run; a delivery that finished first
        // would otherwise leave a stale entry that finish could no longer remove.
        val job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            lockFor(chatId).withLock { deliver(item) }
        }
        synchronized(jobs) { jobs[item.clientId] = job }
        job.start()
        return item
    }

    /**
     * Заливает кадр-обложку видео и возвращает его ссылку. Сбой, после которого
     * повтор бесполезен, тихий — обложки просто не будет; временный сбой уходит
     * наверх, к повтору всей отправки. Отмена всегда пробрасывается.
     */
    internal suspend fun uploadPoster(prepared: PreparedAttachment): String? {
        val poster = prepared.poster ?: return null
        if (prepared.type != "video" || !poster.isFile) return null
        return try {
            api.upload(poster, "poster.jpg", "image/jpeg").url
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only failures that are not transient are swallowed here; a transient one fails the
            // whole attempt so the video is uploaded again on retry.
            if (e.isTransient()) throw e
            null
        }
    }

    /** Отменяет отправку и убирает её из списка. */
    fun cancel(clientId: String) {
        synchronized(jobs) { jobs.remove(clientId) }?.cancel()
        finish(clientId)
    }

    private suspend fun deliver(item: PendingUpload) {
        // The user id is read once and reused on every retry; signed out, there is no one to send as.
        val me = tokens.currentUserId() ?: return
        // Уже залитые файлы переживают повторы — заново они не заливаются.
        val uploaded = ArrayList<Attachment>()
        var retried = 0
        while (true) {
            // Отправку отменили — досылать нечего.
            if (_items.value.none { it.clientId == item.clientId }) return
            try {
                // Файлы идут по одному, за ними само сообщение (через сокет).
                UploadsInFlight.track { deliverUpload(item, me, uploaded) }
                finish(item.clientId)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!e.isTransient()) {
                    // Отказ сервера насовсем: повторять бесполезно, отправку убираем.
                    _notices.tryEmit(
                        UploadNotice(item.chatId, (e as? ApiException)?.let { ServerText.translate(it.message) }
                            ?: text(R.string.data_attachment_failed, "Не удалось отправить вложение"))
                    )
                    finish(item.clientId)
                    return
                }
                Log.w(TAG, "вложение не ушло, попробуем ещё: ${e.message}")
                // The offline notice is shown once per delivery, on the first transient failure
                // only.
                if (retried == 0) {
                    _notices.tryEmit(
                        UploadNotice(item.chatId, text(R.string.data_attachment_offline, "Нет связи с сервером — вложение отправится само, когда она появится"))
                    )
                }
                retried += 1
                change(item.clientId) { it.copy(uploading = false, retrying = true, progress = 0f) }
                // Ждём связи, потом паузу, растущую с числом попыток.
                socket.connected.first { it }
                // The pause index is capped at the last entry: retry 1 waits 2000 ms, retry 3
                // waits 15000 ms, retry 5 and every later one waits 60000 ms.
                delay(RETRY_PAUSES_MS[(retried - 1).coerceAtMost(RETRY_PAUSES_MS.size - 1)])
            }
        }
    }

    /** Сбой, после которого повтор имеет смысл: нет сети, нет авторизации, 5xx, 408, 429. */
    private fun Exception.isTransient(): Boolean = when (this) {
        is UnauthorizedException -> true
        is ApiException -> status >= 500 || status == 408 || status == 429
        else -> true
    }

    internal fun change(clientId: String, transform: (PendingUpload) -> PendingUpload) {
        _items.update { items -> items.map { if (it.clientId == clientId) transform(it) else it } }
    }

    private fun finish(clientId: String) {
        var removed: PendingUpload? = null
        // update may run the lambda more than once; removed holds the result of the run that was
        // applied.
        _items.update { items ->
            removed = items.find { it.clientId == clientId }
            items.filter { it.clientId != clientId }
        }
        synchronized(jobs) { jobs.remove(clientId) }
        // Временные копии исходных файлов после отправки или отмены больше не нужны.
        val files = removed
            ?.sources
            ?.filter { it.temporary }
            ?.flatMap { listOfNotNull(it.file, it.poster) }
            .orEmpty()
        // Only temporary sources, together with their posters, are deleted, and the deletion runs
        // off the caller's thread.
        if (files.isNotEmpty()) scope.launch(Dispatchers.IO) { files.forEach { it.delete() } }
    }

    /** Отменяет все отправки. */
    internal fun dropAll() {
        // Iterates a snapshot, so the removals done by cancel do not affect the loop.
        _items.value.forEach { cancel(it.clientId) }
    }

    /**
     * Подхватывает отправки, сохранённые на диске. Отправку, от файлов которой
     * ничего не осталось, отпускаем и говорим об этом; уже идущие не дублируем.
     */
    internal suspend fun adopt(records: List<StoredUpload>) {
        if (records.isEmpty()) return
        val restored = ArrayList<PendingUpload>()
        val lost = Ref.IntRef()
        withContext(Dispatchers.IO) { UploadAdoption(records, lost, restored).restoreAll() }
        val unsaved = lost.element
        if (unsaved > 0) {
            Notices.show(text(R.string.outbox_attachment_lost, "Вложение не ушло: файла больше нет на телефоне"))
        }
        val known = _items.value.mapTo(HashSet()) { it.clientId }
        // Records whose clientId is already in the list are not queued a second time.
        val fresh = restored.filter { it.clientId !in known }
        if (fresh.isNotEmpty()) {
            _items.update { it + fresh }
        }
        // This save runs even when nothing new was queued, so dropped records also disappear from
        // the file.
        saveWake.trySend(Unit)
        for (item in fresh) {
            val job = scope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                lockFor(item.chatId).withLock { deliver(item) }
            }
            synchronized(jobs) { jobs[item.clientId] = job }
            job.start()
        }
    }

    internal suspend fun readUploads(owner: String?): List<StoredUpload> = withContext(Dispatchers.IO) {
        val file = uploadsFile(owner) ?: return@withContext emptyList()
        if (!file.exists()) return@withContext emptyList()
        // A file that cannot be decoded is deleted and treated as an empty queue.
        runCatching { json.decodeFromString(ListSerializer(StoredUpload.serializer()), file.readText()) }
            .onFailure { Log.w(TAG, "очередь вложений не читается: ${it.message}"); file.delete() }
            .getOrDefault(emptyList())
    }

    /** Записывает очередь на диск при каждом сигнале [saveWake]. */
    private suspend fun saver() {
        while (true) {
            saveWake.receive()
            // owner is read before the snapshot, and writeUploads checks it again, so a list is
            // never written under a user who has since changed.
            val id = owner
            val records = _items.value.map { it.stored() }
            try {
                withContext(Dispatchers.IO) { writeUploads(id, records) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "очередь вложений не сохранилась: ${e.message}")
            }
        }
    }

    // Файл очереди лежит в кэше аккаунта; без владельца его нет.
    private fun uploadsFile(owner: String?): File? {
        val app = AppLocale.appContext() ?: return null
        // Only letters, digits and '-' are kept, so "a/../b" becomes "ab". An id with nothing left
        // gives no file.
        val id = owner?.filter { it.isLetterOrDigit() || it == '-' }
        if (id.isNullOrEmpty()) return null
        return File(File(File(app.filesDir, "cache"), "u-$id"), "uploads.json")
    }

    private fun writeUploads(owner: String?, records: List<StoredUpload>) {
        // Пишем только под тем, кто всё ещё владеет очередью.
        if (this.owner != owner) return
        val file = uploadsFile(owner) ?: return
        // Пустая очередь не оставляет после себя файла.
        if (records.isEmpty()) {
            // An empty queue deletes the file instead of writing "[]".
            file.delete()
            return
        }
        val dir = file.parentFile ?: return
        if (!dir.isDirectory && !dir.mkdirs()) return
        runCatching {
            file.writeText(json.encodeToString(ListSerializer(StoredUpload.serializer()), records))
        }.onFailure { Log.w(TAG, "очередь вложений не записалась: ${it.message}") }
    }

    internal fun labelFor(sources: List<PreparedAttachment>, index: Int): String =
        if (sources.size > 1) {
            val n = index + 1
            // The index is zero-based, so index 0 of 3 files reads as 1 of 3.
            text(R.string.data_sending_of, "Отправляю ${n} из ${sources.size}", n, sources.size)
        } else {
            sources[index].sendingLabel
        }

    companion object {
        @Volatile
        private var shared: OutgoingUploads? = null

        private const val TAG = "Uploads"

        /** Один экземпляр на приложение. */
        fun of(app: AppContainer): OutgoingUploads = shared ?: synchronized(this) {
            // Checked again under the lock so two racing callers never build two instances.
            shared ?: OutgoingUploads(app.api, app.socket, app.tokens, app.scope).also { shared = it }
        }

        /** Паузы между попытками по сети: растут и замирают на минуте. */
        private val RETRY_PAUSES_MS = longArrayOf(2_000, 5_000, 15_000, 30_000, 60_000)

        /** Ссылка file:// на локальный файл. */
        fun localUrl(file: File): String = Uri.fromFile(file).toString()
    }
}

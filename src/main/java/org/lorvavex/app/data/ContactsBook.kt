package org.lorvavex.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.util.Log
import java.io.File
import java.text.Collator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Сверяет телефонную книгу с сервером: номера уходят на сервер хешами,
 * в ответ приходят те, кто уже зарегистрирован. Остальные контакты
 * собираются в [State.others].
 */
class ContactsBook(private val context: Context, private val api: Api, private val scope: CoroutineScope) {

    /** Тот, кто здесь уже есть. */
    @Serializable
    data class Registered(
        val id: String,
        val username: String,
        /** Имя, указанное при регистрации. */
        val serverName: String,
        val avatar: String? = null,
        /** Имя из книги телефона — то, как вы подписали этот контакт. */
        val bookName: String = "",
        val isOnline: Boolean = false,
        val lastSeen: String? = null,
        val isVerified: Boolean = false,
    ) {
        /** Имя из книги, иначе серверное, иначе username. */
        val displayName: String get() = bookName.ifBlank { serverName.ifBlank { username } }
    }

    /**
     * key is the contact id, or the number's hash when the id is blank; phones are distinct and
     * sorted.
     */
    data class Other(val key: String, val name: String, val phones: List<String>)

    data class State(
        val registered: List<Registered> = emptyList(),
        val others: List<Other> = emptyList(),
        val syncedAt: Long = 0L,
        val syncing: Boolean = false,
        val error: String? = null,
        val hasReadBook: Boolean = false,
    )

    // Растёт при каждом сбросе: результаты старых сверок по нему отбрасываются.
    @Volatile
    private var generation = 0

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val running = Mutex()

    fun canReadBook(): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /** Сбрасывает состояние и подгружает сохранённый список владельца. */
    suspend fun restore(owner: String) {
        generation++
        _state.value = State()
        if (owner.isBlank()) return
        // With no saved file, the state stays empty and syncedAt stays 0.
        val saved = withContext(Dispatchers.IO) { read(owner) } ?: return
        // Онлайн с прошлого раза — уже неправда.
        _state.value = State(registered = saved.people.map { it.copy(isOnline = false) }, syncedAt = saved.syncedAt)
    }

    /** Книгу читают не каждый заход, а когда она старше [maxAgeMs]. Без разрешения сохранённое удаляется. */
    suspend fun refreshIfStale(owner: String, maxAgeMs: Long = DEFAULT_MAX_AGE_MS) {
        // Without permission every owner's saved book is deleted, not only this owner's.
        if (!canReadBook()) { discard(); return }
        val now = System.currentTimeMillis()
        val s = _state.value
        // hasReadBook is false after restore, so the first call in a session always syncs, even
        // when the saved syncedAt is recent.
        if (s.hasReadBook && now - s.syncedAt < maxAgeMs) return
        sync(owner)
    }

    /**
     * Сверка идёт в [scope], а не в области вызывающего, поэтому не
     * обрывается вместе с ним; вызывающий лишь дожидается её конца.
     * [Mutex] пускает одну сверку за раз.
     */
    suspend fun sync(owner: String) {
        if (owner.isBlank()) return
        // The job runs in scope, so cancelling the caller only cancels the join; the sync itself
        // keeps going and still updates state.
        scope.launch { syncNow(owner) }.join()
    }

    private suspend fun syncNow(owner: String) = running.withLock {
        // Read under the lock, so a reset made while this sync waited for an earlier one also
        // counts as stale.
        val epoch = generation
        _state.value = _state.value.copy(syncing = true, error = null)
        try {
            val book = withContext(Dispatchers.IO) { readBook() }
            // На сервер уходят только хеши номеров.
            val matched = if (book.isEmpty()) emptyList() else api.matchContacts(book.keys.toList())
            // Пока читали, состояние сбросили: этот результат уже не показываем.
            if (epoch == generation) apply(owner, book, matched)
        } catch (e: CancellationException) {
            // Отмену не глотаем, только снимаем флаг сверки.
            _state.value = _state.value.copy(syncing = false)
            throw e
        } catch (e: Exception) {
            // Не вышло — показываем ошибку, прежний список остаётся.
            Log.w(TAG, "сверка книги не вышла: ${e.message}")
            // A stale sync shows no error; the reset has already put syncing back to false.
            if (epoch == generation) {
                _state.value = _state.value.copy(syncing = false, error = e.message)
            }
        }
    }

    /** Выход: сбросить состояние и удалить сохранённый файл владельца. */
    suspend fun forget(owner: String) {
        generation++          // Всё, что сейчас читается, устаревает.
        _state.value = State()
        if (owner.isBlank()) return
        // A failed delete is ignored; the state is already reset.
        withContext(Dispatchers.IO) { runCatching { file(owner).delete() } }
    }

    /** Сбрасывает состояние и удаляет все сохранённые книги. */
    suspend fun discard() {
        generation++
        _state.value = State()
        withContext(Dispatchers.IO) { runCatching { folder().deleteRecursively() } }
    }

    private suspend fun apply(owner: String, book: Map<String, Entry>, matched: List<MatchedContact>) {
        // If the server returns one hash twice, the later match wins.
        val users = matched.associateBy { it.phoneHash }

        val registered = LinkedHashMap<String, Registered>()
        for ((hash, entry) in book) {
            val u = users[hash] ?: continue
            val bookName = if (entry.hasName) entry.name else ""
            val prior = registered[u.id]
            // У одного аккаунта бывает несколько номеров: уже найденное имя
            // из книги другим номером не перезаписываем.
            if (prior != null && prior.bookName.isNotBlank()) continue
            registered[u.id] = Registered(
                id = u.id, username = u.username, serverName = u.displayName,
                avatar = u.avatar, bookName = bookName,
                isOnline = u.isOnline == true, lastSeen = u.lastSeen, isVerified = u.isVerified == true,
            )
        }

        val unmatched = LinkedHashMap<String, MutableList<Entry>>()
        for ((hash, entry) in book) {
            if (hash in users) continue
            // Entries with no contact id are grouped by their own hash, each forming a separate
            // Other.
            unmatched.getOrPut(entry.contactId.ifBlank { hash }) { mutableListOf() }.add(entry)
        }
        // Контакт, у которого хоть один номер нашёлся на сервере, в остальные не попадает.
        val findable = book.keys.filter { it in users }.mapTo(HashSet()) {
            // Uses the same key as the unmatched grouping, so a contact with any matched number is
            // dropped from others entirely.
            book.getValue(it).contactId.ifBlank { it }
        }
        val outsiders = unmatched.filterKeys { it !in findable }.map { (key, entries) ->
            // Имя берём из первой записи, где оно есть, иначе — номер.
            val named = entries.firstOrNull { it.hasName }
            // entries is never empty here, because a group only exists once an entry has been
            // added.
            Other(key = key, name = named?.name ?: entries.first().phone,
                phones = entries.map { it.phone }.distinct().sorted())
        }

        // Сравнение по алфавиту языка, а не по кодам символов.
        val collator = java.text.Collator.getInstance(Dates.locale(context)).apply { strength = java.text.Collator.SECONDARY }
        val byName = Comparator<Pair<String, String>> { a, b ->
            val c = compareNames(collator, a.first, b.first)
            // Ties on name fall back to the id or key, so equal names always keep the same order.
            if (c != 0) c else a.second.compareTo(b.second)
        }
        val members = registered.values.sortedWith { a, b -> byName.compare(a.displayName to a.id, b.displayName to b.id) }
        val strangers = outsiders.sortedWith { a, b -> byName.compare(a.name to a.key, b.name to b.key) }

        val now = System.currentTimeMillis()
        // Positional arguments: registered, others, syncedAt. syncing is false and error is null
        // by default.
        _state.value = State(members, strangers, now, hasReadBook = true)
        // На устройстве сохраняются только зарегистрированные.
        withContext(Dispatchers.IO) { write(owner, Saved(now, members)) }
    }

    /** Читает номера из книги телефона; ключ — хеш нормализованного номера. */
    private fun readBook(): Map<String, Entry> {
        if (!canReadBook()) return emptyMap()
        val region = PhoneMatch.region(context)
        val found = LinkedHashMap<String, Entry>()
        // A failed query is passed on to the sync, which shows the error and keeps the previous
        // list.
        val cursor = runCatching {
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                ),
                null, null, null,
            )
        }.getOrThrow()
        cursor?.use {
            while (it.moveToNext()) {
                val contactId = it.getString(0).orEmpty()
                val primary = it.getString(1).orEmpty().trim()
                val raw = it.getString(2).orEmpty().trim()
                if (raw.isEmpty()) continue
                val hasName = looksLikeName(primary, raw)
                val e164 = PhoneMatch.normalize(raw, region)
                // Numbers that normalize to fewer than 8 characters are never sent or shown.
                if (e164.length < 8) continue
                val hash = PhoneMatch.hash(e164)
                // Один номер может встретиться несколько раз — берём первый.
                found.putIfAbsent(hash, Entry(
                    name = if (hasName) primary else raw,
                    phone = raw,
                    contactId = contactId,
                    hasName = hasName,
                ))
            }
        }
        return found
    }

    /** Подписан ли контакт именем, а не просто своим номером. */
    private fun looksLikeName(primary: String, phone: String): Boolean {
        if (primary.isEmpty()) return false
        // Буква любого алфавита — имя.
        if (primary.any { it.isLetter() }) return true
        // Цифровое имя считается именем, если не совпадает с номером.
        return primary.filter { it.isDigit() } != phone.filter { it.isDigit() }
    }

    // Числа внутри имён сравниваются по значению, остальное — collator'ом.
    private fun compareNames(collator: Collator, left: String, right: String): Int {
        val a = split(left)
        val b = split(right)
        for (i in 0 until minOf(a.size, b.size)) {
            val ax = a[i]
            val bx = b[i]
            // Digit runs compare by value, so "item2" sorts before "item10". A run too long for
            // Long gets null and falls back to the collator.
            val c = if (ax.first != null && bx.first != null) ax.first!!.compareTo(bx.first!!)
                    else collator.compare(ax.second, bx.second)
            if (c != 0) return c
        }
        // When one name is a prefix of the other by chunks, the one with fewer chunks sorts first.
        return a.size - b.size
    }

    // Делит строку на чередующиеся куски из цифр и не-цифр.
    private fun split(text: String): List<Pair<Long?, String>> {
        val out = ArrayList<Pair<Long?, String>>()
        var i = 0
        while (i < text.length) {
            val digit = text[i].isDigit()
            var j = i
            while (j < text.length && text[j].isDigit() == digit) j++
            val chunk = text.substring(i, j)
            // "a12b" splits into (null,"a"), (12,"12"), (null,"b").
            out.add(if (digit) chunk.toLongOrNull() to chunk else null to chunk)
            i = j
        }
        return out
    }

    /**
     * name holds the raw number when hasName is false.
     */
    private data class Entry(val name: String, val phone: String, val contactId: String, val hasName: Boolean)

    // no_backup, а не filesDir: файл не попадает в резервные копии.
    private fun folder(): File = File(context.noBackupFilesDir, "contacts-book")
    private fun file(owner: String): File {
        /**
         * Owners that differ only in other characters map to the same file.
         */
        val safe = owner.filter { it.isLetterOrDigit() || it == '-' }
        return File(folder(), "$safe.json")
    }

    private fun read(owner: String): Saved? {
        val f = file(owner)
        if (!f.exists()) return null
        // An unreadable or malformed file is treated as nothing saved.
        return runCatching { json.decodeFromString<Saved>(f.readText()) }.getOrNull()
    }

    private fun write(owner: String, saved: Saved) {
        runCatching {
            folder().mkdirs()
            val f = file(owner)
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(json.encodeToString(saved))
            // If renaming over an existing file fails, the old file is removed and the rename
            // retried. If that retry also fails, only the .tmp file remains.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }.onFailure { Log.w(TAG, "книгу не сохранили: ${it.message}") }
    }

    /** Сохранённый на устройстве список зарегистрированных. */
    @Serializable
    private data class Saved(
        val syncedAt: Long = 0L,
        val people: List<Registered> = emptyList(),
    )

    private companion object {
        const val TAG = "ContactsBook"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        const val DEFAULT_MAX_AGE_MS = 24L * 60 * 60 * 1000
    }
}

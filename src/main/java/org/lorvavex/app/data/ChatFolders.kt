package org.lorvavex.app.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate shares one store per process; declaring "folders" elsewhere too breaks DataStore.
 */
val Context.folderStore: DataStore<Preferences> by preferencesDataStore("folders")

/**
 * Chat folders of the account, kept in a local store and mirrored to the
 * server.
 *
 * Every edit is applied locally first and pushed second. When the push comes
 * back its result replaces the local list, so ids assigned by the server are
 * adopted.
 *
 * A failed push leaves the list marked as pending until a later push succeeds.
 */
class ChatFolders(private val context: Context) {

    companion object {
        const val MAX_FOLDERS = 30
        const val MAX_NAME = 40

        val icons: List<String> get() = FolderIcons.names
    }

    val folders: Flow<List<ChatFolder>> = context.folderStore.data.map {
        decode(it[key])
    }

    /** True until the server has acknowledged the current local state. */
    val pending: Flow<Boolean> = context.folderStore.data.map { it[dirtyKey] == true }

    /** Without it nothing is pushed or fetched. */
    var api: Api? = null

    /**
     * Serialises pushes. Each push sends a fresh snapshot read from disk, so
     * edits made from different places do not overwrite each other.
     */
    private val pushing = Mutex()
    private val key = stringPreferencesKey("folders")
    private val dirtyKey = booleanPreferencesKey("foldersDirty")
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Pushes the current list up. Called after every local change, and by
     * [sync] when a local change has not been acknowledged yet.
     *
     * @return true if there is nothing left to push, which includes having
     * nothing to do; false without an api or when the push failed.
     */
    suspend fun push(): Boolean = pushing.withLock {
        // Without an api the flag stays set, so the change is pushed once an api is supplied.
        val api = api ?: return false
        val preferences = context.folderStore.data.first()
        // A clean store needs no request and counts as success.
        if (preferences[dirtyKey] != true) return true
        val sent = decode(preferences[key])

        // Any exception and a null reply both count as failure. The flag stays set, so a later
        // push or sync retries.
        val saved = runCatching {
            api.saveChatFolders(sent.map { FolderDTO(it.id, it.name, it.icon, it.chatIds) })
        }.getOrNull() ?: return false

        context.folderStore.edit {
            // Only the list that was sent is acknowledged. A change made while
            // this request was in flight is still local and needs another push.
            if (decode(it[key]) == sent) {
                // The server reply replaces the list sent, so ids the server assigned are adopted
                // here.
                it[key] = json.encodeToString(saved.map(::toFolder))
                it[dirtyKey] = false
            }
        }
        return true
    }

    /**
     * Adopts the account's folders, and pushes anything changed here first so
     * it cannot be overwritten by the copy this returns.
     *
     * An empty reply does not empty a local list that has never been marked
     * for sync; that list is pushed instead.
     */
    suspend fun sync() {
        val api = api ?: return
        val current = context.folderStore.data.first()[dirtyKey]
        // Pending edits are pushed instead of fetching, and this call does not fetch afterwards,
        // so the server copy is adopted only on a later sync.
        if (current == true) { push(); return }

        val fetched = runCatching { api.chatFolders() }.getOrNull() ?: return
        var needsPush = false
        context.folderStore.edit {
            // Checked again inside the edit, because a mutate may have set the flag since the
            // first read.
            if (it[dirtyKey] == true) {
                // A change made here landed while this request was in flight.
                needsPush = true
            } else {
                val localCount = decode(it[key]).size
                // A null flag means this list was never marked for sync, unlike false, which means
                // the server accepted it. Only then may an empty reply be ignored.
                if (fetched.isEmpty() && it[dirtyKey] == null && localCount > 0) {
                    // Keep what is here and make sure it goes up.
                    needsPush = true
                    it[dirtyKey] = true
                } else {
                    it[key] = json.encodeToString(fetched.map(::toFolder))
                    // Icons this client does not know were canonicalised on the
                    // way in; if any were, push the list back so the server holds
                    // the canonical names too. A list that was already canonical
                    // stays clean.
                    val needTidy = fetched.any { f -> f.icon != FolderIcons.canonical(f.icon) }
                    it[dirtyKey] = needTidy
                    needsPush = needTidy
                }
            }
        }
        if (needsPush) push()
    }

    /**
     * Removing the flag returns it to null, so the next sync adopts whatever the server holds.
     */
    suspend fun clear() {
        context.folderStore.edit {
            it.remove(key)
            it.remove(dirtyKey)
        }
    }

    /** Whether it was actually added; false when the list is full. */
    suspend fun add(name: String, icon: String, chatIds: List<String> = emptyList()): Boolean {
        var added = false
        mutate {
            // Returning the same list leaves the store untouched, so a full list is not marked for
            // sync.
            if (it.size >= MAX_FOLDERS) it
            else {
                added = true
                it + ChatFolder(
                    name = cleanName(name),
                    icon = FolderIcons.canonical(icon),
                    chatIds = chatIds
                )
            }
        }
        return added
    }

    suspend fun remove(id: String) = mutate { it.filterNot { f -> f.id == id } }

    suspend fun rename(id: String, name: String) = mutate { list ->
        list.map { if (it.id == id) it.copy(name = cleanName(name)) else it }
    }

    /** Renames, recolours and sets the chats in one go. */
    suspend fun update(folder: ChatFolder) = mutate { list ->
        list.map {
            if (it.id == folder.id) it.copy(
                name = cleanName(folder.name),
                icon = FolderIcons.canonical(folder.icon),
                chatIds = folder.chatIds
            ) else it
        }
    }

    /** Moves the folder at [from] to [to]; indices out of range are ignored. */
    suspend fun move(from: Int, to: Int) = mutate { list ->
        if (from !in list.indices || to !in list.indices || from == to) list
        else list.toMutableList().apply { add(to, removeAt(from)) }
    }

    /** A chat that has gone has to be forgotten by everything that watched it. */
    suspend fun forget(chatId: String) = mutate { list ->
        list.map { if (chatId in it.chatIds) it.copy(chatIds = it.chatIds - chatId) else it }
    }

    suspend fun toggleChat(folderId: String, chatId: String) = mutate { list ->
        list.map { folder ->
            if (folder.id != folderId) folder
            else folder.copy(
                chatIds = if (chatId in folder.chatIds) folder.chatIds - chatId
                         else folder.chatIds + chatId
            )
        }
    }

    private suspend fun mutate(block: (List<ChatFolder>) -> List<ChatFolder>) {
        context.folderStore.edit {
            val before = decode(it[key])
            val after = block(before)
            // An unchanged list keeps the flag as it was. The push that follows then returns at
            // once if nothing was pending.
            if (after != before) {
                it[key] = json.encodeToString(after)
                // What is on disk now has not been accepted by the server yet.
                it[dirtyKey] = true
            }
        }
        push()
    }

    private fun decode(raw: String?): List<ChatFolder> {
        // Stored text that cannot be parsed reads as an empty list. The next change then writes
        // over it.
        val stored = if (raw == null) emptyList() else runCatching<List<ChatFolder>> {
            json.decodeFromString(raw)
        }.getOrDefault(emptyList())
        // Read defensively: a stored list may carry an icon name this client
        // does not know, so every icon is canonicalised.
        return stored.map { folder ->
            folder.copy(icon = FolderIcons.canonical(folder.icon))
        }
    }

    /**
     * An id missing from the reply gets a new random UUID on each conversion, so it stays stable
     * only once stored.
     */
    private fun toFolder(dto: FolderDTO) = ChatFolder(
        id = dto.id ?: UUID.randomUUID().toString(),
        name = dto.name,
        // The server may hand back an icon name this client does not know.
        icon = FolderIcons.canonical(dto.icon),
        chatIds = dto.chatIds
    )

    /**
     * Trimmed before cutting, so the 40-character limit counts only the text that is kept. A name
     * of only spaces becomes empty.
     */
    private fun cleanName(name: String) = name.trim().take(MAX_NAME)
}

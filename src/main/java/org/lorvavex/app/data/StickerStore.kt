package org.lorvavex.app.data

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Owns every piece of state the chat keyboard's sticker panel shows — the chat settings, the packs
 * of stickers, what was used last, the favourites and the saved GIFs — so the composer reads a
 * snapshot ([Shelf]) instead of assembling slices of it.
 *
 * Stored **per owner**: what was recently used or favourited is the signed-in account's, so each
 * user keeps their own shelves. [shelfAtHand] reads what is already on disk; [load] refreshes it
 * over the wire.
 */
class StickerStore(context: Context) {
    private val store = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    /**
     * Unknown keys in stored or server JSON are skipped. Defaults are written out, so a stored
     * record holds every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** The chat settings stored for [owner]; defaults when none are stored or they can't be read. */
    fun settings(owner: String): ChatsSettingsDTO {
        // A blank owner has no key, so defaults are returned without reading the store.
        if (owner.isBlank()) return ChatsSettingsDTO()
        val raw = store.getString(settingsKey(owner), null) ?: return ChatsSettingsDTO()
        return runCatching {
            json.decodeFromString(ChatsSettingsDTO.serializer(), raw)
        }.getOrDefault(ChatsSettingsDTO())
    }

    /** Fetches the chat settings and stores them; on failure hands back the stored ones. */
    suspend fun pull(api: Api, owner: String): ChatsSettingsDTO =
        runCatching { api.chatsSettings() }.fold(
            onSuccess = { fresh ->
                write(owner, fresh)
                fresh
            },
            onFailure = {
                if (it is CancellationException) throw it
                settings(owner)
            },
        )

    /**
     * Stores [value] right away and sends it to the server; on failure the previous settings are
     * restored and the error is returned.
     */
    suspend fun save(api: Api, owner: String, value: ChatsSettingsDTO): Throwable? {
        // Captured before the write so that a failed push can restore it. When nothing was stored,
        // the defaults are what gets written back.
        val before = settings(owner)
        write(owner, value)
        val failed = runCatching { api.saveChatsSettings(value) }.exceptionOrNull()
        if (failed != null) write(owner, before)
        return failed
    }

    /** The quick reaction for double-taps; the default when none is set or the stored one is unusable. */
    fun quickReaction(owner: String): String =
        settings(owner).quickReaction
            ?.takeUnless { it.isBlank() || it.codePointCount(0, it.length) > MAX_REACTION_POINTS }
            ?: DEFAULT_QUICK_REACTION

    /** Whether emoji-only messages are drawn large; on unless turned off. */
    fun bigEmoji(owner: String): Boolean = settings(owner).bigEmoji ?: true

    private fun write(owner: String, value: ChatsSettingsDTO) {
        // A blank owner never writes.
        if (owner.isBlank()) return
        store.edit()
            .putString(settingsKey(owner), json.encodeToString(ChatsSettingsDTO.serializer(), value))
            .apply()
    }

    /** Everything the panel draws, read from disk — no flicker on open. */
    fun shelfAtHand(owner: String): Shelf = Shelf(
        packs = cachedPacks(owner),
        recent = recent(owner),
        favorites = favorites(owner),
        gifs = gifs(owner),
        trending = trendingMemo.orEmpty(),
    )

    /** [shelfAtHand], then one refresh of whatever the server knows better. */
    suspend fun load(api: Api, owner: String, force: Boolean = false): Shelf = coroutineScope {
        // Each shelf is fetched independently and falls back to what is on disk on its own.
        val packs = async { loadPacks(api, owner, force) }
        // The shelves are fetched concurrently. Cancellation of one cancels the whole load.
        val recent = async { pullRecent(api, owner) }
        val favorites = async { pullFavorites(api, owner) }
        val gifs = async { pullGifs(api, owner) }
        val trending = async {
            // A successful fetch replaces the process-wide memo, which is shared across accounts.
            // A failed one returns the last memo or an empty list.
            runCatching { api.trendingGifs() }.getOrNull()?.also { trendingMemo = it }
                ?: trendingMemo.orEmpty()
        }
        Shelf(
            packs = packs.await(),
            recent = recent.await(),
            favorites = favorites.await(),
            gifs = gifs.await(),
            trending = trending.await(),
        )
    }

    /** The sticker packs from the memory copy, if it belongs to [owner] — no network. */
    fun cachedPacks(owner: String): MyStickerPacks? =
        packsMemo?.takeIf { owner.isNotBlank() && it.owner == owner }?.packs

    /**
     * The sticker packs, over the wire when the memory copy is missing, belongs to another account
     * or is older than [PACKS_TTL_MS] — a failed load hands back what was at hand, never an emptied
     * panel.
     */
    suspend fun loadPacks(api: Api, owner: String, force: Boolean = false): MyStickerPacks? {
        if (owner.isBlank()) return null
        // A memory copy belonging to another account counts as absent, so packs never cross
        // accounts.
        val at = packsMemo?.takeIf { it.owner == owner }
        // Served from memory only while younger than the TTL. A copy loaded 4 minutes ago is
        // returned as is; at 6 minutes the server is asked again. force always asks.
        if (!force && at != null &&
            System.currentTimeMillis() - at.at < PACKS_TTL_MS
        ) {
            return at.packs
        }
        // Cancellation is rethrown so that the surrounding coroutineScope in load unwinds. Any
        // other failure hands back this account's memory copy, even a stale one, or null when
        // there is none.
        val fresh = runCatching { api.myStickerPacks() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return at?.packs
        // Packs archived on this device that the server still shows in rotation are archived there
        // again before the panel learns which packs are archived.
        val packs = carryOldArchive(api, owner, fresh)
        // The timestamp is taken after the carry, so the TTL counts from when this copy was
        // finished.
        packsMemo = PacksMemo(owner, System.currentTimeMillis(), packs)
        return packs
    }

    /**
     * Archives or unarchives a pack on the server. On success the memory copy of the packs is
     * updated in place (or dropped if it belongs to another account); on failure the error is
     * returned.
     */
    suspend fun setArchived(api: Api, owner: String, packId: String, archived: Boolean): Throwable? {
        try {
            if (archived) api.archiveStickerPack(packId) else api.unarchiveStickerPack(packId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return e
        }
        // A copy belonging to another account is dropped rather than patched. A missing copy stays
        // null.
        packsMemo = packsMemo?.takeIf { it.owner == owner }
            ?.let { it.copy(packs = it.packs.withArchived(packId, archived)) }
        return null
    }

    /**
     * Archives on the server the packs this device has marked archived but [fresh] shows in
     * rotation. Ids archived successfully leave the local set, as do marks for packs that are no
     * longer installed or already archived; ids that failed stay and are tried on the next load.
     */
    private suspend fun carryOldArchive(
        api: Api, owner: String, fresh: MyStickerPacks,
    ): MyStickerPacks {
        val locallyArchived = store.getStringSet(archiveKey(owner), null).orEmpty()
        if (locallyArchived.isEmpty()) return fresh
        val toCarry = archiveToCarry(locallyArchived, fresh)
        val carried = buildSet {
            // One call per id, in sequence. A failure on one id does not stop the others.
            for (id in toCarry) try {
                api.archiveStickerPack(id)
                add(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Left in the local set for the next load.
            }
        }
        // Ids that were not installed or were already archived were never in toCarry, so they drop
        // out of the stored set. Example: local {a, b, c}, a no longer installed, b archived now,
        // c failed, leaves {c} stored.
        val remaining = toCarry - carried
        store.edit().apply {
            if (remaining.isEmpty()) remove(archiveKey(owner))
            else putStringSet(archiveKey(owner), remaining)
        }.apply()
        // fresh was fetched before the carry calls ran, so the carried ids are added to its
        // archived set here. Otherwise the panel would show them in rotation until the next load.
        return fresh.copy(archived = fresh.archived + carried)
    }

    /** Stickers used from the panel recently, newest first. */
    fun recent(owner: String): List<Sticker> = list(recentKey(owner), owner)

    /**
     * Puts a sent sticker at the head of the recents and tells the server in the background, so the
     * recents follow the account to its other devices. A failed push is ignored.
     */
    fun remember(api: Api, scope: CoroutineScope, owner: String, sticker: Sticker): List<Sticker> {
        // A blank owner or sticker id stores nothing and sends nothing.
        if (owner.isBlank() || sticker.id.isBlank()) return recent(owner)
        // The sticker moves to the head, and any older entry with the same id is removed. The
        // result is cut to MAX_RECENT, so with 24 stored the oldest one falls off.
        val updated = pushRecent(recent(owner), sticker, MAX_RECENT)
        put(recentKey(owner), owner, updated)
        // The push runs on the caller's scope and its result is discarded. The list returned here
        // does not wait for it.
        scope.launch { runCatching { api.addRecentSticker(sticker.id) } }
        return updated
    }

    /**
     * The server's recent stickers for this account, stored in place of the local ones; on failure
     * the stored list is returned unchanged.
     */
    internal suspend fun pullRecent(api: Api, owner: String): List<Sticker> {
        if (owner.isBlank()) return emptyList()
        val serverList = runCatching { api.recentStickers() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return recent(owner)
        // The server's list replaces the local one whole; MAX_RECENT is not applied to it.
        put(recentKey(owner), owner, serverList)
        return serverList
    }

    /** Stickers the user starred, newest first. */
    fun favorites(owner: String): List<Sticker> = list(favoritesKey(owner), owner)

    /** Toggles a favourite locally; returns the updated list. */
    fun setFavorite(owner: String, sticker: Sticker, favorite: Boolean): List<Sticker> {
        if (owner.isBlank() || sticker.id.isBlank()) return favorites(owner)
        val updated = withFavorite(favorites(owner), sticker, favorite)
        put(favoritesKey(owner), owner, updated)
        return updated
    }

    /**
     * Tells the server that a sticker was added to (or removed from) the favourites, so it follows
     * the account to its other devices. On a failed push the local toggle is rolled back and the
     * error is returned.
     */
    suspend fun sendFavorite(
        api: Api, owner: String, sticker: Sticker, favorite: Boolean,
    ): Throwable? {
        val failed = runCatching {
            if (favorite) api.addFavoriteSticker(sticker.id) else api.removeFavoriteSticker(sticker.id)
        }.exceptionOrNull()
        // Cancellation is rethrown without rolling back the local toggle.
        if (failed is CancellationException) throw failed
        if (failed != null) {
            // The star flipped before the push; undo it since the server never saw it.
            setFavorite(owner, sticker, !favorite)
        }
        return failed
    }

    internal suspend fun pullFavorites(api: Api, owner: String): List<Sticker> {
        if (owner.isBlank()) return emptyList()
        val serverList = runCatching { api.favoriteStickers() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return favorites(owner)
        // Until every local star has reached the server once (the mark, see [carriedKey]), local
        // stars the server doesn't know are sent up and kept ahead of the server's list.
        val adopt =
            if (store.getBoolean(carriedKey(owner), false)) emptyList()
            else {
                // A 404 means the server doesn't know the sticker: it can't be carried, so it
                // doesn't hold back the mark. Any other failure does.
                var delivered = true
                val carried = favoritesToCarry(favorites(owner), serverList).mapNotNull { star ->
                    runCatching { api.addFavoriteSticker(star.id) }.fold(
                        onSuccess = { star },
                        onFailure = { failed ->
                            if (failed is CancellationException) throw failed
                            if ((failed as? ApiException)?.status == 404) null
                            else star.also { delivered = false }
                        },
                    )
                }
                // The mark is set when every failed push was a 404. After that, pulls take the
                // server's list as is.
                if (delivered) {
                    store.edit().putBoolean(carriedKey(owner), true).apply()
                }
                carried
            }
        // Carried stars come first, then the server's order. There are no duplicates, because
        // favoritesToCarry left out every id the server already listed.
        val merged = adopt + serverList
        put(favoritesKey(owner), owner, merged)
        return merged
    }

    /** Saved GIFs, most-used first. */
    fun gifs(owner: String): List<SavedGif> {
        if (owner.isBlank()) return emptyList()
        // Nothing stored and undecodable JSON both read as an empty shelf.
        val raw = store.getString(gifsKey(owner), null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(GifListSerializer, raw)
        }.getOrDefault(emptyList())
    }

    private fun putGifs(owner: String, list: List<SavedGif>) {
        if (owner.isBlank()) return
        store.edit().putString(gifsKey(owner), json.encodeToString(GifListSerializer, list)).apply()
    }

    /** Whether this GIF is already on the user's shelf, so the row can render the state honestly. */
    fun isSaved(owner: String, url: String): Boolean = gifs(owner).any { it.url == url }

    /**
     * Saves a GIF to the server's shelf. On success the returned record goes to the head of the
     * local shelf, replacing any entry with the same URL; on failure the error is returned.
     */
    suspend fun saveGif(api: Api, owner: String, url: String): Throwable? {
        val result = runCatching { api.saveGif(url) }
        val failed = result.exceptionOrNull()
        if (failed is CancellationException) throw failed
        val saved = result.getOrNull()
        if (saved != null) {
            // The saved record goes first, and any entry with the same URL is removed, so a
            // re-save does not duplicate it.
            putGifs(owner, listOf(saved) + gifs(owner).filterNot { it.url == saved.url })
        }
        return failed
    }

    /**
     * Deletes a GIF from the server's shelf after it was dropped locally; on failure the local shelf
     * goes back to [before] and the error is returned.
     */
    suspend fun sendGifRemoval(
        api: Api, owner: String, gif: SavedGif, before: List<SavedGif>,
    ): Throwable? {
        val failed = runCatching { api.deleteGif(gif.id) }.exceptionOrNull()
        if (failed is CancellationException) throw failed
        // On success the local shelf is left as dropGif already wrote it.
        if (failed == null) return null
        putGifs(owner, before)
        return failed
    }

    /** Removes a GIF from the local shelf; returns the updated list. */
    fun dropGif(owner: String, gif: SavedGif): List<SavedGif> {
        // Matched by id, so a GIF with the same URL but another id stays.
        val updated = gifs(owner).filterNot { it.id == gif.id }
        putGifs(owner, updated)
        return updated
    }

    /**
     * Records a GIF that was just sent and pushes it to the server, so the frequency ranking
     * follows the account to every other device.
     */
    fun rememberGif(api: Api, scope: CoroutineScope, owner: String, url: String): List<SavedGif> {
        // An unknown URL leaves the list unchanged, yet it is still rewritten and still sent to
        // the server.
        val updated = bumpGif(gifs(owner), url)
        putGifs(owner, updated)
        scope.launch { runCatching { api.rememberGif(url) } }
        return updated
    }

    /** Attaches a mood to a saved GIF locally; returns the updated list. */
    fun setGifEmoji(owner: String, gif: SavedGif, emoji: String): List<SavedGif> {
        val updated = gifs(owner).map { if (it.id == gif.id) it.copy(emoji = emoji) else it }
        putGifs(owner, updated)
        return updated
    }

    /**
     * Tags a saved GIF and writes the change through to the server; on failure restores [before]
     * and returns the error.
     */
    suspend fun sendGifTag(
        api: Api,
        owner: String,
        gif: SavedGif,
        emoji: String,
        before: List<SavedGif>,
    ): Throwable? {
        val failed = runCatching { api.tagGif(gif.id, emoji) }.exceptionOrNull()
        if (failed is CancellationException) throw failed
        if (failed != null) putGifs(owner, before)
        return failed
    }

    internal suspend fun pullGifs(api: Api, owner: String): List<SavedGif> {
        if (owner.isBlank()) return emptyList()
        val list = runCatching { api.savedGifs() }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return gifs(owner)
        putGifs(owner, list)
        return list
    }

    /** Forgets the shelves of an account the device has signed out of. */
    fun forget(owner: String) {
        if (owner.isBlank()) return
        store.edit().remove(settingsKey(owner)).remove(archiveKey(owner)).remove(recentKey(owner))
            .remove(favoritesKey(owner)).remove(carriedKey(owner)).remove(gifsKey(owner)).apply()
        // The memory copy of the packs is cleared only when it is this account's. The trending
        // memo is kept.
        if (packsMemo?.owner == owner) packsMemo = null
    }

    private fun list(key: String, owner: String): List<Sticker> {
        if (owner.isBlank()) return emptyList()
        val raw = store.getString(key, null) ?: return emptyList()
        // Stored lists that fail to decode read as empty rather than throwing.
        return runCatching { json.decodeFromString(ListSerializer, raw) }.getOrDefault(emptyList())
    }

    private fun put(key: String, owner: String, value: List<Sticker>) {
        if (owner.isBlank()) return
        store.edit().putString(key, json.encodeToString(ListSerializer, value)).apply()
    }

    /**
     * Every key is the prefix plus "." plus owner, which keeps each account's values apart in one
     * preferences file.
     */
    private fun settingsKey(owner: String) = "$KEY_SETTINGS.$owner"
    private fun archiveKey(owner: String) = "$KEY_ARCHIVE.$owner"
    private fun recentKey(owner: String) = "$KEY_RECENT.$owner"
    private fun favoritesKey(owner: String) = "$KEY_FAVORITES.$owner"

    /** Marks that this account's local favourites have all been carried up to the server once. */
    private fun carriedKey(owner: String) = "$KEY_FAVORITES_CARRIED.$owner"
    private fun gifsKey(owner: String) = "$KEY_GIFS.$owner"

    /** A snapshot of everything the sticker panel draws. */
    data class Shelf(
        val packs: MyStickerPacks?,
        val recent: List<Sticker>,
        val favorites: List<Sticker>,
        val gifs: List<SavedGif>,
        val trending: List<SavedGif>,
    )

    /** The sticker packs held in memory, with the account they belong to and when they were loaded. */
    private data class PacksMemo(
        val owner: String,
        val at: Long,
        val packs: MyStickerPacks,
    )

    companion object {
        private const val STORE = "stickers"
        private const val KEY_SETTINGS = "stickers.settings"
        private const val KEY_ARCHIVE = "stickers.archived"
        private const val KEY_RECENT = "stickers.recent"
        private const val KEY_FAVORITES = "stickers.favorites"
        private const val KEY_FAVORITES_CARRIED = "stickers.favorites.carried"
        private const val KEY_GIFS = "stickers.gifs"

        /** The quick reaction used when the account has none set. */
        const val DEFAULT_QUICK_REACTION = "\u2764\ufe0f"

        const val MAX_RECENT = 24
        private val ListSerializer: KSerializer<List<Sticker>> =
            kotlinx.serialization.builtins.ListSerializer(Sticker.serializer())
        private val GifListSerializer: KSerializer<List<SavedGif>> =
            kotlinx.serialization.builtins.ListSerializer(SavedGif.serializer())

        /** Longest stored quick reaction accepted, in code points. */
        private const val MAX_REACTION_POINTS = 8

        /** How long the memory copy of the packs is served without asking the server. */
        private const val PACKS_TTL_MS = 5L * 60_000L

        /** The moods a saved GIF can be tagged with. */
        val GIF_MOODS = listOf("😂", "👍", "❤️", "🤷", "😮", "😢", "🔥")

        /** One process-wide memory copy, keyed by the account it belongs to. */
        @Volatile
        private var packsMemo: PacksMemo? = null

        /** The last trending GIFs fetched, shared by the whole process. */
        @Volatile
        internal var trendingMemo: List<SavedGif>? = null

        /**
         * Pure list transformations, kept separate from the store so they can be checked without
         * any Android involved.
         */
        internal fun pushRecent(list: List<Sticker>, sticker: Sticker, max: Int): List<Sticker> =
            (listOf(sticker) + list.filterNot { it.id == sticker.id }).take(max)

        internal fun withFavorite(
            list: List<Sticker>,
            sticker: Sticker,
            favorite: Boolean,
        ): List<Sticker> {
            val others = list.filterNot { it.id == sticker.id }
            // A newly starred sticker goes to the head; an unstar just removes it.
            return if (favorite) listOf(sticker) + others else others
        }

        /** Local favourites the server doesn't know yet — what the pull sends up before adopting its list. */
        internal fun favoritesToCarry(
            local: List<Sticker>,
            server: List<Sticker>,
        ): List<Sticker> {
            val known = server.map { it.id }.toSet()
            return local.filterNot { it.id in known }
        }

        /** Locally archived packs that are still installed and not archived on the server. */
        internal fun archiveToCarry(local: Set<String>, packs: MyStickerPacks): Set<String> {
            val keeping = packs.packs.map { it.id }.toSet()
            // Only ids still installed and not archived on the server are kept.
            return local.filterTo(mutableSetOf()) { it in keeping && it !in packs.archived }
        }

        /** Records a use of the GIF behind [url]; unknown URLs are left alone (save them first). */
        internal fun bumpGif(list: List<SavedGif>, url: String): List<SavedGif> {
            if (list.none { it.url == url }) return list
            // Ordered by use count, newest save first on ties. Example: uses 3, 5, 5 with the 5s
            // saved at t1 < t2 sort as (5, t2), (5, t1), 3.
            return list.map { if (it.url == url) it.copy(uses = it.uses + 1) else it }
                .sortedWith(compareByDescending<SavedGif> { it.uses }.thenByDescending { it.savedAt })
        }

        /** The GIFs carrying [mood], all of them for "no mood". */
        fun gifsWithMood(list: List<SavedGif>, mood: String): List<SavedGif> =
            if (mood.isEmpty()) list else list.filter { it.emoji == mood }

        private fun MyStickerPacks.withArchived(
            packId: String, archived: Boolean,
        ): MyStickerPacks = copy(archived = if (archived) this.archived + packId else this.archived - packId)
    }
}

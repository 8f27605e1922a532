package org.lorvavex.app.data

import java.net.URLEncoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Each list serializer is built once here and reused by every call in this file.
 */
private val StickerList: KSerializer<List<Sticker>> = ListSerializer(Sticker.serializer())
private val PackList: KSerializer<List<StickerPack>> = ListSerializer(StickerPack.serializer())
private val MarkList: KSerializer<List<PackArchiveMark>> = ListSerializer(PackArchiveMark.serializer())
private val StoreList: KSerializer<List<StorePack>> = ListSerializer(StorePack.serializer())
private val PopularList: KSerializer<List<PopularPack>> = ListSerializer(PopularPack.serializer())
private val GifList: KSerializer<List<SavedGif>> = ListSerializer(SavedGif.serializer())

/** The owner's display name, falling back to the username; blank values count as missing. */
internal fun PackOwner?.authorName(): String? {
    // A blank display name such as "  " falls through to the username. If both are blank, or the
    // owner is null, the result is null.
    this?.displayName?.takeIf { it.isNotBlank() }?.let { return it }
    this?.username?.takeIf { it.isNotBlank() }?.let { return it }
    return null
}

/** Encode a caller-supplied id/slug as one URL path segment (spaces as ``%20``). */
fun stickerUrlPart(value: String): String =
    URLEncoder.encode(value, "UTF-8").replace("+", "%20")

// ---- my stickers -----------------------------------------------------------

/** Decodes the packs and the set of archived pack ids from the same body. */
fun parseMyStickerPacks(codec: Json, body: String): MyStickerPacks =
    MyStickerPacks(
        packs = codec.decodeFromString(PackList, body),
        archived = codec.decodeFromString(MarkList, body)
            .filter { it.archived }
            .map { it.id }
            .toSet(),
    )

/** The caller's own packs (``GET /stickers``), with the archived ones marked. */
suspend fun Api.myStickerPacks(): MyStickerPacks =
    parseMyStickerPacks(codec, raw("GET", "/stickers"))

/** Archive a pack (``POST /stickers/packs/{id}/archive``). */
suspend fun Api.archiveStickerPack(packId: String) {
    raw("POST", "/stickers/packs/${stickerUrlPart(packId)}/archive")
}

/** Un-archive a pack (``DELETE /stickers/packs/{id}/archive``). */
suspend fun Api.unarchiveStickerPack(packId: String) {
    // This is the same path as archiving, using DELETE instead of POST.
    raw("DELETE", "/stickers/packs/${stickerUrlPart(packId)}/archive")
}

// ---- store / popular -------------------------------------------------------

/** The store catalogue (``GET /stickers/store``), optionally filtered by a
 *  search query. */
suspend fun Api.stickerStore(query: String = ""): List<StorePack> {
    val q = query.trim()
    // A trimmed blank query leaves out q, so "  " lists the whole catalogue. Otherwise "cat dog"
    // is sent as q=cat%20dog, not cat+dog.
    val path = if (q.isEmpty()) "/stickers/store" else "/stickers/store?q=${stickerUrlPart(q)}"
    return codec.decodeFromString(StoreList, raw("GET", path))
}

/** Trending packs (``GET /stickers/popular``). */
suspend fun Api.popularStickerPacks(): List<PopularPack> =
    codec.decodeFromString(PopularList, raw("GET", "/stickers/popular"))

/** Add a store pack to my tray (``POST /stickers/packs/{slug}/add``). */
suspend fun Api.addStickerPack(slug: String) {
    raw("POST", "/stickers/packs/${stickerUrlPart(slug)}/add")
}

/** How a set relates to me: my own, installed (explicitly, via my pack ids, or
 *  when the server reports neither an install flag nor an owner), or not installed. */
fun stickerSetState(info: StickerSetInfo, myId: String?, myPackIds: Set<String>?): StickerSetState {
    // The non-null check stops a set with no owner from matching a null myId as Own. Ownership is
    // checked before the install flag, so my own set reports Own even when installed is true.
    if (info.ownerId != null && info.ownerId == myId) {
        return StickerSetState.Own
    }
    if (info.installed == true) {
        return StickerSetState.Installed
    }
    // The local pack ids are used only when the server sent no install flag. With myPackIds null,
    // this fallback is skipped, so an explicit true or false from the server always wins.
    if (info.installed == null && myPackIds != null && myPackIds.contains(info.id)) {
        return StickerSetState.Installed
    }
    // When the server sends neither an install flag nor an owner, the set counts as installed.
    // Because the owner check runs first, such a set is never Own.
    if (info.installed == null && info.ownerId == null) {
        return StickerSetState.Installed
    }
    // This is reached when installed is false, or when it is null and the set has an owner that is
    // not me and its id is not in myPackIds.
    return StickerSetState.NotInstalled
}

/** Only an installed set that has an owner can be removed. */
fun stickerSetRemovable(info: StickerSetInfo, state: StickerSetState): Boolean =
    state == StickerSetState.Installed && info.ownerId != null

/** A set can be reported when it has an owner other than me. */
fun stickerSetReportable(info: StickerSetInfo, myId: String?): Boolean =
    info.ownerId != null && info.ownerId != myId

/** GET /stickers/packs/{slug} — one sticker set. */
suspend fun Api.stickerSet(slug: String): StickerSetInfo =
    parseStickerSet(codec, raw("GET", "/stickers/packs/${stickerUrlPart(slug)}"))

/** DELETE /stickers/packs/{slug}/add — remove a set I installed. */
suspend fun Api.removeStickerPack(slug: String) {
    // Removing a set sends DELETE to the same /add path that addStickerPack POSTs to.
    raw("DELETE", "/stickers/packs/${stickerUrlPart(slug)}/add")
}

/** The shareable link for a set. */
fun stickerSetUrl(slug: String): String = "https://app.example/s/$slug"

// ---- search ----------------------------------------------------------------

/** Search stickers (``GET /stickers/search``). */
suspend fun Api.searchStickers(query: String): List<Sticker> =
    codec.decodeFromString(
        StickerList,
        raw("GET", "/stickers/search?q=${stickerUrlPart(query.trim())}"),
    )

// ---- favorites -------------------------------------------------------------

/** Favorited stickers. */
suspend fun Api.favoriteStickers(): List<Sticker> =
    codec.decodeFromString(StickerList, raw("GET", "/stickers/favorites"))

/** Add a sticker to favorites. */
suspend fun Api.addFavoriteSticker(stickerId: String) {
    raw("POST", "/stickers/favorites/${stickerUrlPart(stickerId)}")
}

/** Remove a sticker from favorites. */
suspend fun Api.removeFavoriteSticker(stickerId: String) {
    raw("DELETE", "/stickers/favorites/${stickerUrlPart(stickerId)}")
}

// ---- recents ---------------------------------------------------------------

/** Recently used stickers. */
suspend fun Api.recentStickers(): List<Sticker> =
    codec.decodeFromString(StickerList, raw("GET", "/stickers/recent"))

/** Record a sticker as recently used. */
suspend fun Api.useSticker(stickerId: String) {
    raw("POST", "/stickers/recent/${stickerUrlPart(stickerId)}")
}

// ---- saved GIFs ------------------------------------------------------------

/** My saved GIFs (``GET /stickers/gifs``). */
suspend fun Api.savedGifs(): List<SavedGif> =
    codec.decodeFromString(GifList, raw("GET", "/stickers/gifs"))

/** Trending GIFs (``GET /stickers/gifs/trending``). */
suspend fun Api.trendingGifs(): List<SavedGif> =
    codec.decodeFromString(GifList, raw("GET", "/stickers/gifs/trending"))

/** Decodes one sticker set. */
fun parseStickerSet(codec: Json, body: String): StickerSetInfo =
    codec.decodeFromString(StickerSetInfo.serializer(), body)

/** Save a GIF by URL (``POST /stickers/gifs``). */
suspend fun Api.saveGif(url: String): SavedGif =
    codec.decodeFromString(
        SavedGif.serializer(),
        raw("POST", "/stickers/gifs", codec.encodeToString(GifUrlBody.serializer(), GifUrlBody(url))),
    )

/** Drop a saved GIF. */
suspend fun Api.deleteGif(gifId: String) {
    raw("DELETE", "/stickers/gifs/${stickerUrlPart(gifId)}")
}

/** Mark a saved GIF as used (``POST /stickers/gifs/used``). */
suspend fun Api.markGifUsed(url: String) {
    raw("POST", "/stickers/gifs/used", codec.encodeToString(GifUrlBody.serializer(), GifUrlBody(url)))
}

/** Retag a saved GIF (``PATCH /stickers/gifs/{id}``) — pass an emoji to tag
 *  it, or ``null`` to clear the tag. */
suspend fun Api.tagGif(gifId: String, emoji: String?) {
    raw(
        "PATCH",
        "/stickers/gifs/${stickerUrlPart(gifId)}",
        codec.encodeToString(GifEmojiBody.serializer(), GifEmojiBody(emoji)),
    )
}

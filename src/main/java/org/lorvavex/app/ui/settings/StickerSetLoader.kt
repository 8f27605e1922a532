/*
 * Fetches what the sticker set sheet needs: the current user id, the ids of that user's packs, and
 * the set for a slug. The id and pack requests run as async children of the given scope while the
 * set is fetched on the calling coroutine, and the three states are written only after the set
 * fetch returns. loadStickerSet wraps this for callers that hold getters and setters, seeding
 * local state from them and handing results back.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StickerSetInfo
import org.lorvavex.app.data.StickerStore
import org.lorvavex.app.data.stickerSet

internal class StickerSetLoader(
    private val app: AppContainer,
    private val slug: String,
    private val stickers: StickerStore,
    private val myIdState: MutableState<String?>,
    private val myPackIdsState: MutableState<Set<String>?>,
    private val infoState: MutableState<StickerSetInfo?>,
) {
    suspend fun load(scope: CoroutineScope) {
        val myIdDeferred = scope.async { app.tokens.currentUserId() }
        val packsDeferred = scope.async {
            // The pack load waits for the user id and passes an empty string when there is none;
            // any failure becomes null instead of propagating.
            runCatching { stickers.loadPacks(app.api, myIdDeferred.await().orEmpty()) }.getOrNull()
        }
        // If this throws, the exception propagates before any state is written, so all three keep
        // their previous values.
        val pack = app.api.stickerSet(slug)
        myIdState.value = myIdDeferred.await()
        // A failed pack load leaves null here rather than an empty set.
        myPackIdsState.value = packsDeferred.await()?.packs?.map { it.id }?.toSet()
        infoState.value = pack
    }
}

/**
 * Loads the set [slug] for the sheet through [StickerSetLoader]: who I am, which packs I have,
 * then the set itself, handed out through the setters.
 */
internal suspend fun CoroutineScope.loadStickerSet(
    app: AppContainer,
    slug: String,
    stickerStore: StickerStore,
    myId: () -> String?,
    setMyId: (String?) -> Unit,
    myPacks: () -> Set<String>?,
    setMyPacks: (Set<String>?) -> Unit,
    setInfo: (StickerSetInfo?) -> Unit,
) {
    val idState = androidx.compose.runtime.mutableStateOf(myId())
    val packsState = androidx.compose.runtime.mutableStateOf(myPacks())
    val infoState = androidx.compose.runtime.mutableStateOf<StickerSetInfo?>(null)
    // The setters below run only after load returns, so they see the finished values.
    StickerSetLoader(app, slug, stickerStore, idState, packsState, infoState).load(this)
    setMyId(idState.value)
    setMyPacks(packsState.value)
    setInfo(infoState.value)
}

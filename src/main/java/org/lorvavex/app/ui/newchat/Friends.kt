package org.lorvavex.app.ui.newchat

import kotlinx.coroutines.delay
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.ContactCard
import org.lorvavex.app.data.UserPresence

/**
 * Загружает друзей вместе с их никнеймом и аватаркой. Аватарки и ники живут в
 * карточках контактов, поэтому требуются оба запроса. Карточек нет — друзья всё
 * равно показываются, только голыми.
 */
suspend fun loadPeople(api: Api): Result<List<Person>> {
    var avoid: Map<Any?, ContactCard> = emptyMap()
    var failure: Throwable? = null
    // Three attempts: at once, then after 2 s and 5 s, so at most 7 s of pauses in all.
    for (wait in RETRY_PAUSES) {
        if (wait > 0) delay(wait)
        // Карточки запрашиваются, пока их не удалось получить.
        if (avoid.isEmpty()) {
            // A failed request yields an empty map and is retried on the next pass. With duplicate
            // subjectId, the last card wins.
            avoid = runCatching { api.contactCards() }
                .getOrDefault(emptyList())
                .associateBy { it.subjectId }
        }
        val fresh = runCatching { api.friends() }
        fresh.getOrNull()?.let { found ->
            return Result.success(found.map { friend ->
                friend.toPerson(avoid[friend.id]?.nickname, avoid[friend.id]?.avatar)
            })
        }
        // Only the last attempt's error is returned.
        failure = fresh.exceptionOrNull()
    }
    return Result.failure(failure ?: IllegalStateException("друзья не загрузились"))
}

// Паузы перед каждой попыткой, мс.
private val RETRY_PAUSES = longArrayOf(0, 2_000, 5_000)

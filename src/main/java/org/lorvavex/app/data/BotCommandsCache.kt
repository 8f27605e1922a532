package org.lorvavex.app.data

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * In-memory cache of bot command lists, keyed by bot id.
 */
object BotCommandsCache {
    private val cache = ConcurrentHashMap<String, BotCommandsAnswer>()

    /**
     * Returns the cached list; refreshes from the server if stale/missing.
     * On failure falls back to the cached list, or an empty one.
     */
    suspend fun load(api: Api, botId: String, version: Int?): List<BotCommand> {
        val cached = cache[botId]
        // A null version accepts any cached entry; otherwise only an exact version match counts,
        // so an older or newer version refetches.
        if (cached != null && (version == null || cached.commandsVersion == version)) {
            return cached.commands
        }
        return try {
            val raw = api.raw("GET", "/bots/$botId/commands")
            val answer = api.codec.decodeFromString(BotCommandsAnswer.serializer(), raw)
            cache[botId] = answer
            answer.commands
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any fetch or decode failure returns the stale entry rather than nothing, and leaves
            // the cache unchanged.
            cached?.commands ?: emptyList()
        }
    }

    fun put(botId: String, version: Int, commands: List<BotCommand>) {
        cache[botId] = BotCommandsAnswer(version, commands)
    }
}

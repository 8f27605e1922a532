/*
 * Wraps the server's public-channel and public-name calls as extensions on Api. Each call builds a
 * path with its variable parts encoded by enc, sends it through raw and decodes the JSON reply
 * with codec into a model. Lookups of a single item turn a 404 ApiException into null or a
 * NameTarget and rethrow every other status.
 */
package org.lorvavex.app.data

import java.net.URLEncoder

/** The public website address. Every public channel has a page here. */
const val PUBLIC_SITE = "https://channels.example"

fun publicChannelUrl(name: String): String = "$PUBLIC_SITE/$name"

/**
 * URLEncoder does form encoding, which turns a space into "+", so this swaps that for %20: "my
 * chan" becomes "my%20chan". A literal "+" is already encoded as %2B, so only spaces are affected.
 */
private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

/** What the server says we may install. `null` when the server
 *  answers 404. */
suspend fun Api.publicConfig(): PublicConfig? {
    return try {
        codec.decodeFromString(PublicConfig.serializer(), raw("GET", "/public/config"))
    } catch (e: ApiException) {
        if (e.status == 404) null else throw e
    }
}

suspend fun Api.checkPublicName(name: String, chatId: String?): NameCheck {
    // With a null chatId no chatId parameter is sent; "c1" adds "&chatId=c1".
    val cid = chatId?.let { "&chatId=${enc(it)}" } ?: ""
    val path = "/public/check?name=${enc(name)}$cid"
    return codec.decodeFromString(NameCheck.serializer(), raw("GET", path))
}

suspend fun Api.searchPublicChannels(query: String): List<PublicChannelCard> {
    return codec.decodeFromString(
        PublicSearchAnswer.serializer(), raw("GET", "/public/search?q=${enc(query)}")
    ).channels
}

suspend fun Api.resolvePublicName(name: String): NameTarget {
    return try {
        val answer = codec.decodeFromString(
            NameResolveAnswer.serializer(),
            raw("GET", "/public/name/${enc(name)}")
        )
        // A kind only counts with its payload: "channel" needs channel data, "bot" and "user" a
        // non-blank username, and anything else is Missing.
        when {
            answer.kind == "channel" && answer.channel != null ->
                NameTarget.Channel(answer.channel)
            answer.kind == "bot" && !answer.username.isNullOrBlank() ->
                NameTarget.Bot(answer.username)
            answer.kind == "user" && !answer.username.isNullOrBlank() ->
                NameTarget.Person(answer.username)
            else -> NameTarget.Missing
        }
    } catch (e: ApiException) {
        if (e.status != 404) throw e
        // A 404 body may carry moved_to with the name's new place.
        val movedTo = e.raw
            ?.let { runCatching { codec.decodeFromString(NotFoundAnswer.serializer(), it) }.getOrNull() }
            ?.movedTo?.takeIf { it.isNotBlank() }
        // A missing or unreadable body, or a blank moved_to, gives Missing rather than an error.
        if (movedTo != null) NameTarget.Moved(movedTo) else NameTarget.Missing
    }
}

suspend fun Api.publicChannel(chatId: String): PublicChannelCard? {
    return try {
        codec.decodeFromString(
            PublicChannelCard.serializer(), raw("GET", "/public/channel/${enc(chatId)}")
        )
    } catch (e: ApiException) {
        if (e.status == 404) null else throw e
    }
}

suspend fun Api.publicPosts(chatId: String, before: String? = null, limit: Int = 20): PublicPosts {
    // The before cursor is added only when given, so the defaults ask for "/posts?limit=20".
    val b = before?.let { "&before=${enc(it)}" } ?: ""
    return codec.decodeFromString(
        PublicPosts.serializer(), raw("GET", "/public/channel/${enc(chatId)}/posts?limit=$limit$b")
    )
}

suspend fun Api.joinPublicChannel(chatId: String): JoinResult {
    // The join is a POST with an empty JSON object as its body.
    return codec.decodeFromString(
        JoinResult.serializer(), raw("POST", "/public/channel/${enc(chatId)}/join", "{}")
    )
}

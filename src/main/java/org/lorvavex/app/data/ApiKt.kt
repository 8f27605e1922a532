/*
 * Adds helpers around Api and ApiException. setChannelReactions percent-encodes the chat id
 * (URLEncoder's '+' for a space becomes %20, which a path needs), builds a JSON body of enabled,
 * allowed and maxKinds, sends it through raw and decodes the reply with codec. serverCode parses
 * the stored error body and returns its "code" only when that is a JSON string, giving null for a
 * missing body or any parse failure.
 */
@file:JvmName("ApiKt")

package org.lorvavex.app.data

import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull

/** MediaType для заливки; неизвестный MIME → `application/octet-stream`. */
fun uploadMediaType(mimeType: String): MediaType = mimeType.toMediaTypeOrNull() ?: "application/octet-stream".toMediaType()

private const val STORY_CONTENT_MAX = 2048
private const val STORY_REACTION_MAX = 16

/** Настроить реакции канала (`PATCH /chats/<id>/reactions`). */
suspend fun Api.setChannelReactions(chatId: String, enabled: Boolean, allowed: List<String>?, maxKinds: Int): ChannelReactionsAnswer =
    codec.decodeFromString(
        ChannelReactionsAnswer.serializer(),
        raw("PATCH", "/chats/${URLEncoder.encode(chatId, "UTF-8").replace("+", "%20")}/reactions",
            body = buildJsonObject {
                put("enabled", JsonPrimitive(enabled))
                // A null list is sent as an explicit JSON null rather than left out; otherwise
                // each entry becomes a JSON string, so listOf("a", "b") gives ["a","b"].
                put("allowed", allowed?.let { JsonArray(it.map(::JsonPrimitive)) } ?: JsonNull)
                put("maxKinds", JsonPrimitive(maxKinds))
            }.toString()),
    )

/**
 * Код ошибки ([ApiException]) от нашего сервера (`{error,code,...}`), иначе null.
 */
fun ApiException.serverCode(): String? =
    raw?.let { runCatching { ((Json.parseToJsonElement(it) as? JsonObject)?.get("code") as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }.getOrNull() }

package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * Информация о ссылке приглашения:
 * * [id] — ключ записи;
 * * [code] — код приглашения;
 * * [url] — готовая ссылка, если она уже есть;
 * * [uses] — сколько раз ссылкой воспользовались.
 */
@Serializable
public data class MainInviteInfo(
    val id: String,
    val code: String,
    val url: String? = null,
    val uses: Int = 0,
) {
    /**
     * Ссылка для показа и копирования: непустой [url], иначе ссылка,
     * собранная из [code] через [inviteUrl].
     */
    val link: String get() = url?.takeIf { it.isNotBlank() } ?: inviteUrl(code)
}

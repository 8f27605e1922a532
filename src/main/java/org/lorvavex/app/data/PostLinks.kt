package org.lorvavex.app.data

import java.net.URI
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Публичная ссылка на пост — единый разбор кнопки «Поделиться» и перехода по ней. */
object PostLinks {
    private val POST_ID = Regex("")

    /** Пост, ожидающий перехода. */
    private val _pending = MutableStateFlow<PostLink?>(null)
    val pending: StateFlow<PostLink?> = _pending.asStateFlow()

    fun isPostId(value: String?): Boolean = value != null && POST_ID.matches(value)

    fun url(publicName: String, messageId: String): String =
        "https://posts.example/$publicName/$messageId"

    /**
     * Разбирает публичную ссылку `posts.example/<имя>/<id поста>`.
     * Внешние домены и служебные пути не считаются ссылками на пост.
     */
    fun parse(raw: String?): PostLink? {
        val text = raw?.trim().orEmpty().takeIf(String::isNotEmpty) ?: return null
        val uri = runCatching { URI(if ("://" in text) text else "https://$text") }.getOrNull()
            ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) !in setOf("https", "http")) return null
        if (uri.host?.lowercase(Locale.ROOT)?.removePrefix("") != "posts.example") return null
        val segments = uri.rawPath.orEmpty().split(*charArrayOf()).filter(String::isNotEmpty)
        if (segments.size != 2) return null
        val name = PublicNameRules.linkName(segments[0]) ?: return null
        val postId = segments[1].takeIf(::isPostId) ?: return null
        return PostLink(name, postId)
    }

    /** Достаёт id поста из `vortex://join/...?post=<id поста>`. */
    fun joinPost(raw: String?): String? {
        val text = raw?.trim().orEmpty().takeIf(String::isNotEmpty) ?: return null
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase(Locale.ROOT) != "vortex") return null
        if (uri.host?.lowercase(Locale.ROOT) != "join") return null
        val segments = uri.rawPath.orEmpty().split(*charArrayOf()).filter(String::isNotEmpty)
        if (segments.size != 1) return null
        val postId = uri.rawQuery.orEmpty().split(*charArrayOf())
            .firstOrNull { it.startsWith("post=") }
            ?.removePrefix("post=")
            ?.takeIf(::isPostId)
        return postId
    }

    fun open(link: PostLink) {
        _pending.value = link
    }

    /** Очистка только сработавшего запроса — свежий переход не гасится. */
    fun consume(link: PostLink) {
        _pending.compareAndSet(link, null)
    }

    /** Посты для превью по id чата. */
    private val previewPosts = ConcurrentHashMap<String, String>()

    /** Запоминает пост для превью в чате. */
    fun previewAt(chatId: String, postId: String) {
        previewPosts[chatId] = postId
    }

    /** Забирает и сбрасывает пост для превью чата. */
    fun takePreview(chatId: String): String? = previewPosts.remove(chatId)

    /** Пост из join-ссылки, ожидающий открытия. */
    @Volatile
    var pendingJoinPost: String? = null
}

package org.lorvavex.app.push

/**
 * Готовое уведомление о новом комментарии.
 *
 * [chatId] — чат, [postId] — публикация, под которой комментарий.
 */
data class CommentNotice(
    val title: String,
    val body: String,
    val chatId: String,
    val postId: String,
    val channel: String,
)

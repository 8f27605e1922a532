package org.lorvavex.app.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.UnauthorizedException
import org.lorvavex.app.design.ServerText

/** A failure together with the fallback message it maps to. */
data class Failure(val error: Throwable, val fallback: Int)

/**
 * Офлайн — это IOException, которая НЕ ошибка сервера и не отказ в доступе.
 */
fun Throwable.isOffline(): Boolean =
    this is java.io.IOException &&
        this !is org.lorvavex.app.data.ApiException &&
        this !is org.lorvavex.app.data.UnauthorizedException

/** Текст для показа по Failure: причина ошибки и запасной строковый ресурс. */
fun Failure.text(context: Context): String = error.explain(context, fallback)

/**
 * Composable overload: it takes the context from LocalContext, so it only works inside
 * composition.
 */
@Composable
fun Failure.text(): String = text(LocalContext.current)

/** Текст ошибки: сообщение сервера, «нужен вход», «нет связи» или запасной ресурс. */
fun Throwable.explain(context: Context, fallback: Int): String = when {
    this is ApiException -> ServerText.translate(context, message)
    this is UnauthorizedException -> context.getString(R.string.sign_in_required)
    // isOffline already rules out the two exception types above, so the order of these branches
    // does not change the result.
    isOffline() -> context.getString(R.string.no_connection)
    else -> context.getString(fallback)
}

@Composable
fun Throwable.explain(fallback: Int): String = explain(LocalContext.current, fallback)

// Без контекста приложения отдаёт непереведённые тексты.
@Deprecated(
    "Запасной текст приходит готовым и не переводится. Звать explain(context, R.string.…).",
    ReplaceWith("explain(context, fallbackRes)"),
)
fun Throwable.explain(fallback: String): String {
    // Without an app context, this falls back to fixed Russian strings and the untranslated server
    // message.
    val ctx = org.lorvavex.app.design.AppLocale.appContext() ?: return legacyExplain(fallback)
    return when {
        this is org.lorvavex.app.data.ApiException -> org.lorvavex.app.design.ServerText.translate(ctx, message)
        this is org.lorvavex.app.data.UnauthorizedException -> ctx.getString(org.lorvavex.app.R.string.sign_in_required)
        isOffline() -> ctx.getString(org.lorvavex.app.R.string.no_connection)
        else -> fallback
    }
}

/**
 * Used only when there is no app context. These strings do not come from resources and stay
 * Russian whatever the locale.
 */
private fun Throwable.legacyExplain(fallback: String): String = when {
    this is org.lorvavex.app.data.ApiException -> message
    this is org.lorvavex.app.data.UnauthorizedException -> "Требуется вход"
    isOffline() -> "Нет связи с сервером"
    else -> fallback
}

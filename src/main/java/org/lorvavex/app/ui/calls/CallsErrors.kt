package org.lorvavex.app.ui.calls

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.UnauthorizedException
import org.lorvavex.app.ui.common.isOffline

/** Maps a failure to a localized message. */
fun Throwable.callError(context: Context): String = when (this) {
    is UnauthorizedException -> context.getString(R.string.sign_in_required)
    // Known server phrases are localized; anything else passes through.
    is ApiException -> translateServerPhrase(context, message)
    else -> if (isOffline()) context.getString(R.string.no_connection)
    else context.getString(R.string.error_load)
}

/** Same as [callError], using the app context. */
fun Throwable.explainCall(app: AppContainer): String = callError(app.appContext)

/** Localizes known server phrases; unknown ones pass as-is. */
private fun translateServerPhrase(context: Context, serverPhrase: String): String =
    when (serverPhrase.trim().trimEnd('.').lowercase()) {
        "нет общего чата для звонка" -> context.getString(R.string.newcall_start_failed)
        "звонок не найден" -> context.getString(R.string.err_call_not_found)
        "не удалось убрать звонок" -> context.getString(R.string.err_call_remove_failed)
        "не удалось очистить историю" -> context.getString(R.string.err_history_clear_failed)
        else -> serverPhrase
    }

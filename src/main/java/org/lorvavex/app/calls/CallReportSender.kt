package org.lorvavex.app.calls

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lorvavex.app.data.Api

/**
 * Доставка отчёта о звонке на сервер: сначала сам отчёт, затем след пути
 * звонка частями. Ошибки отправки только пишутся в лог.
 */
object CallReportSender {

    private const val TAG = "CallReport"

    /** Тег, с которым уходит след пути звонка. */
    private const val TRACE_TAG = "звонок-ход"

    /**
     * Returns at once. The report goes first and the trace follows, sequentially in one IO
     * coroutine. A report failure does not stop the trace.
     */
    fun send(api: Api, scope: CoroutineScope, report: CallReport, troubled: Boolean) {
        scope.launch(Dispatchers.IO) {
            // Первым — сам отчёт о звонке.
            try { api.reportCall(report.toJson()) }
            catch (e: Throwable) { Log.w(TAG, "отчёт о звонке не ушёл: ${e.message}") }
            // Потом — след звонка частями; без шагов отправлять нечего.
            val steps = report.steps ?: return@launch
            for (chunk in CallTimeline.traceChunks(steps, troubled)) {
                // A failed chunk is only logged. Later chunks are still sent, so the trace can
                // arrive with gaps.
                try { api.trace(TRACE_TAG, chunk) }
                catch (e: Throwable) { Log.w(TAG, "след звонка не ушёл: ${e.message}") }
            }
        }
    }
}

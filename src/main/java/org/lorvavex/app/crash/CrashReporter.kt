package org.lorvavex.app.crash

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.lorvavex.app.data.Api
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.data.CrashReport
import org.json.JSONObject

/**
 * Перехватчик необработанных исключений. Ловим момент падения: сохраняем, что упало,
 * и отправляем отчёт, когда приложение запустится снова.
 */
object CrashReporter {

    private const val TAG = "Crash"
    private const val FILE = "crash-last.json"

    /** Отчёт старше недели считаем устаревшим */
    private const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L

    /** Сколько ждём отправки из падающего процесса */
    private const val SEND_NOW_MS = 2_000L

    /** Падение в первые полминуты после запуска отправляем сразу */
    private const val EARLY_MS = 30_000L

    /** Момент запуска процесса (по elapsedRealtime — не сбивается засыпанием телефона) */
    @Volatile private var startedAt: Long = 0

    /** На каком экране пользователь сейчас — попадает в отчёт */
    @Volatile var screen: String = "запуск"

    internal fun file(context: Context) = File(context.applicationContext.filesDir, FILE)

    fun install(context: Context) {
        val app = context.applicationContext
        // Same elapsedRealtime clock as the early-crash check below, so time spent asleep since
        // launch is counted in both.
        startedAt = Process.getStartElapsedRealtime()
        val previous = Thread.getDefaultUncaughtExceptionHandler()

        // Each step is wrapped in runCatching so a failure there still reaches the previous
        // handler or the kill.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { save(app, thread, error) }

            // Упали сразу после запуска — не ждём следующего открытия,
            // шлём тут же, пока процесс ещё жив
            if (SystemClock.elapsedRealtime() - startedAt < EARLY_MS) {
                runCatching { sendNow(app) }
            }

            // передаём прежнему обработчику; без него завершаем процесс сами
            previous?.uncaughtException(thread, error)
                ?: run {
                    Process.killProcess(Process.myPid())
                    // Fallback exit with code 10 in case killProcess did not end the process.
                    kotlin.system.exitProcess(10)
                }
        }
    }

    private fun save(context: Context, thread: Thread, error: Throwable) {
        val report = JSONObject().apply {
            put("name", error.javaClass.name.take(200))
            put("reason", (error.message.orEmpty()).take(1000))
            put("stack", ("поток: ${thread.name}\n" + error.stackTraceToString()).take(6000))
            put("version", version())
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
            put("system", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})".take(40))
            put("screen", screen.take(120))
        }
        // Overwrites the file, so only the latest crash is kept.
        file(context).writeText(report.toString())
    }

    /**
     * Отправить отчёт из самого падающего процесса. Сеть нельзя дёргать в главном потоке —
     * уводим в отдельный, но ждём сколько-то: процесс умрёт сразу после return.
     * Не вышло — ну значит хранится до следующего запуска.
     */
    private fun sendNow(context: Context) {
        val worker = Thread {
            try {
                // No file means save failed, so there is nothing to send.
                val stored = file(context).takeIf { it.exists() }?.readText() ?: return@Thread
                // даём конфигу до 500 мс подгрузиться, затем берём текущий адрес сервера
                runBlocking { withTimeoutOrNull(500) { AppConfig.load(context) } }
                val request = Request.Builder()
                    .url("${AppConfig.serverUrl}/api/diagnostics/crash")
                    .post(stored.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                val client = OkHttpClient.Builder()
                    .callTimeout(2, TimeUnit.SECONDS)
                    .build()
                // HTTP error codes do not throw here, so any response counts as sent and the file
                // is deleted. Closing frees the connection.
                client.newCall(request).execute().close()
                file(context).delete()
            } catch (t: Throwable) {
                // процесс уходит — любая ошибка тут значит «останется до следующего запуска», только и всего
                Log.i(TAG, "отчёт уйдёт со следующим запуском: ${t.message}")
            }
        }
        worker.start()
        // ждём отправку не дольше SEND_NOW_MS
        runCatching { worker.join(SEND_NOW_MS) }
    }

    /** Отправить отчёт о прошлом падении, если он был. */
    suspend fun sendPending(context: Context, api: Api): Unit = withContext(Dispatchers.IO) {
        val f = file(context)
        if (!f.exists()) return@withContext
        // Compared by file time on the wall clock: 7 days is 604,800,000 ms.
        if (System.currentTimeMillis() - f.lastModified() > MAX_AGE_MS) {
            f.delete()
            return@withContext
        }
        // Missing fields become empty strings. Unparsable JSON deletes the file instead of failing
        // on every launch.
        val report = runCatching {
            val o = JSONObject(f.readText())
            CrashReport(
                name = o.optString("name"),
                reason = o.optString("reason"),
                stack = o.optString("stack"),
                version = o.optString("version"),
                device = o.optString("device"),
                system = o.optString("system"),
                screen = o.optString("screen"),
            )
        }.getOrNull() ?: run { f.delete(); return@withContext }

        try {
            api.reportCrash(report)
            f.delete()
        } catch (e: ApiException) {
            // сервер не принял — повторять не будем
            Log.w(TAG, "сервер не принял отчёт: ${e.message}")
            // A rejection would repeat on the next launch, so the report is dropped.
            f.delete()
        } catch (e: IOException) {
            // сеть пропала — пусть уйдёт в следующий раз
            Log.i(TAG, "отчёт уйдёт в следующий раз: ${e.message}")
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the catch-all below would
            // otherwise swallow it.
            throw e
        } catch (_: Exception) {
            // Any other failure also drops the file, so a report that always breaks is not retried
            // on every launch.
            f.delete()
        }
    }

    // версия приложения, зашитая строкой
    private fun version(): String = "1.0 (24)"
}

package org.lorvavex.app.push

import android.app.NotificationManager
import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import org.lorvavex.app.FalconApp
import org.lorvavex.app.data.Chat
import org.lorvavex.app.design.EnergySettings

/**
 * Фоновое освежение списка чатов.
 *
 * Раз в [PERIOD_MINUTES] минут забрать список переписок с сервера и положить в кэш.
 *
 * Выдержки режима:
 *  - не освежаем, когда приложение на экране;
 *  - не освежаем, если фоновое освежение выключено в настройках энергии ([EnergySettings]);
 *  - не освежаем без активного аккаунта и во время выхода из него.
 *
 * Сеть берём только когда она есть и батарея не разряжена.
 */
class BackgroundRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as? FalconApp ?: return Result.success()
        val energy = EnergySettings.of(applicationContext)
        if (!energy.refreshesInBackground) {
            // Turned off in settings, the worker also unschedules itself, so it stays off until
            // sync is called with true.
            cancel(applicationContext)
            return Result.success()
        }
        // На переднем плане не освежаем.
        if (app.inForeground) return Result.success()

        app.awaitReady()
        val container = app.container
        val owner = container.tokens.currentUserId()
        if (owner == null || container.isSigningOut) {
            cancel(applicationContext)
            return Result.success()
        }
        // Отметка ДО запроса: уведомление, сложенное позже запроса, прочитанным не считаем.
        val asked = System.currentTimeMillis()

        // Ошибка сети не повод для повтора: локальное состояние остаётся прежним до следующего запуска.
        val chats = try {
            container.api.chats()
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so a stop from WorkManager cancels the coroutine
            // instead of being logged as a network error.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "список перепискок не обновился: ${e.message}")
            return Result.success()
        }
        // Владелец мог смениться, пока список летел с сервера: тогда в кэш его не пишем.
        if (container.tokens.currentUserId() != owner || container.isSigningOut) return Result.success()
        container.cache.saveChats(chats)
        container.pins.remember(chats)
        clearRead(applicationContext, chats, asked)

        return Result.success()
    }

    /**
     * Убирает уведомления чатов, которые освежение застало уже прочитанными ([readNoticeTags]).
     */
    private fun clearRead(context: Context, chats: List<Chat>, asked: Long) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Any failure while reading or cancelling notices is only logged; the refresh still ends
        // in success.
        runCatching {
            val shown = manager.activeNotifications.map {
                ShownNotice(it.tag, it.id, it.postTime)
            }
            for (tag in readNoticeTags(shown, chats, asked)) {
                // Id 0 matches the filter in readNoticeTags; notices posted under other ids for
                // the same tag stay.
                manager.cancel(tag, 0)
            }
        }.onFailure { Log.w(TAG, "уведомления не разобраны: ${it.message}") }
    }

    companion object {
        private const val TAG = "BackgroundRefresh"
        private const val NAME = "background-refresh"

        /**
         * Fifteen minutes is the shortest period WorkManager accepts for periodic work.
         */
        private const val PERIOD_MINUTES = 15L

        /**
         * Ставит или снимает освежение. KEEP не плодит две копии.
         */
        fun sync(context: Context, on: Boolean) {
            // If getInstance throws, sync quietly does nothing.
            val work = runCatching { WorkManager.getInstance(context.applicationContext) }.getOrNull()
                ?: return
            if (!on) {
                runCatching { work.cancelUniqueWork(NAME) }
                return
            }
            val request = PeriodicWorkRequest.Builder(
                BackgroundRefreshWorker::class.java, PERIOD_MINUTES, TimeUnit.MINUTES,
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .setRequiresBatteryNotLow(true)
                    .build()
            ).build()
            runCatching {
                // With KEEP, an already scheduled request stays and its period is not restarted by
                // a repeat call.
                work.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.KEEP, request)
            }
        }

        /** Снять освежение. */
        private fun cancel(context: Context) = sync(context, false)
    }
}

/**
 * Теги уведомлений, которые можно снять: показанные с id 0 до [askedAt] и принадлежащие чатам
 * без непрочитанных. Повторы убраны.
 */
fun readNoticeTags(shown: List<ShownNotice>, chats: List<Chat>, askedAt: Long): List<String> {
    // Example: chats a (0 unread) and b (2 unread), shown tags a, a, b and null, all posted before
    // askedAt, give ["a"].
    val readChats = chats.filter { it.unreadCount == 0 }.mapTo(HashSet()) { it.id }
    return shown
        .filter { it.id == 0 && it.postedAt < askedAt }
        .mapNotNull { it.tag }
        .filter { it in readChats }
        .distinct()
}

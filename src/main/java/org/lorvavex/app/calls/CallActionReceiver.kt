package org.lorvavex.app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.lorvavex.app.FalconApp

/**
 * Обрабатывает действия из уведомлений звонка: сбросить, отклонить, выйти из группового
 * звонка, остановить показ экрана. Сам ничего не хранит: сервисы берёт из контейнера
 * [FalconApp].
 */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Safe cast: without FalconApp the container is null, every branch below does nothing, and
        // only the cleanup at the end takes effect.
        val container = (context.applicationContext as? FalconApp)?.container
        val calls = container?.calls
        val groupCalls = container?.groupCalls
        when (intent.action) {
            ACTION_HANG_UP -> calls?.hangUp()
            ACTION_DECLINE -> calls?.decline()
            ACTION_LEAVE_GROUP -> groupCalls?.leave()
            ACTION_STOP_SCREEN -> {
                // Если контейнера нет, контроллеров тоже нет: остаётся только погасить
                // плашку показа экрана.
                container?.callMedia?.stopScreenShare()
                container?.groupCallMedia?.stopScreenShare()
                if (container == null) ScreenShareService.stop(context)
            }
        }
        // Если контейнера нет либо ни личного, ни группового звонка не идёт, убираем
        // уведомление о входящем и останавливаем фоновый сервис звонка.
        val groupCalling = groupCalls != null &&
            groupCalls.state.value !is GroupCallState.Idle
        // Runs after every action, including an unknown one. A live group call keeps the
        // foreground service running even when the one-to-one call is idle. A missing container
        // always clears it.
        if (calls == null || (calls.state.value is CallState.Idle && !groupCalling)) {
            CallNotifications.cancelIncoming(context)
            CallForegroundService.stop(context)
        }
    }

    companion object {
        const val ACTION_HANG_UP = "org.lorvavex.app.calls.HANG_UP"
        const val ACTION_DECLINE = "org.lorvavex.app.calls.DECLINE"
        const val ACTION_LEAVE_GROUP = "org.lorvavex.app.calls.LEAVE_GROUP"
        // Остановить показ экрана.
        const val ACTION_STOP_SCREEN = "org.lorvavex.app.calls.STOP_SCREEN"
    }
}

package org.lorvavex.app.calls

import android.content.Intent
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.content.Context
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import org.lorvavex.app.FalconApp
import org.lorvavex.app.MainActivity
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.Appearance
import org.lorvavex.app.design.FalconTheme

/**
 * Набор звонка, ответ на входящий и разговор в одном окне. Может показываться поверх
 * экрана блокировки. Состояние звонка берётся из [CallService].
 */
class CallActivity : ComponentActivity() {

    private val calls get() = (application as FalconApp).container.calls

    // Язык окна звонка берётся из настройки приложения.
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        // Only on a fresh start. After recreation the saved state is non-null, so the same answer
        // intent is not handled twice. Later intents arrive through onNewIntent.
        if (savedInstanceState == null) handle(intent)
        val container = (application as FalconApp).container
        setContent {
            val appearance by container.preferences.appearance
                .collectAsState(initial = Appearance.Dark)
            val callState by container.calls.state.collectAsState()
            // Звонок мог уже кончиться, пока окно только поднималось: тогда окно закрывается.
            LaunchedEffect(callState) {
                if (callState is CallState.Idle) finish()
            }
            FalconTheme(appearance) {
                CallScreen(
                    calls = container.calls,
                    closeApp = {},
                    closeApplication = ::minimizeToApp,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns this one, not the one that started the
        // window.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // Ответ на входящий, пришедший из уведомления.
        if (intent?.action == ACTION_ANSWER) calls.answer()
    }

    /**
     * Сворачивает звонок в приложение. Если телефон заблокирован, сначала просит систему
     * снять блокировку и уходит только после успеха; иначе остаётся на звонке.
     */
    fun minimizeToApp() {
        val locksScreen = getSystemService(KeyguardManager::class.java)
        // A null KeyguardManager is treated as unlocked, so the window leaves straight away.
        if (locksScreen != null && locksScreen.isKeyguardLocked) {
            locksScreen.requestDismissKeyguard(
                /* activity = */ this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissSucceeded() = leaveToApp()
                    override fun onDismissCancelled() {
                        Log.i(TAG, "блокировку не сняли \u2014 остаёмся на звонке")
                    }
                    override fun onDismissError() {
                        Log.w(TAG, "блокировку снять не вышло \u2014 остаёмся на звонке")
                    }
                },
            )
        } else {
            leaveToApp()
        }
    }

    private fun leaveToApp() {
        // The keyguard callback can arrive after the window is already closing. Without this check
        // the call would be minimized and the app opened a second time.
        if (isFinishing || isDestroyed) return
        calls.minimize()

        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    /**
     * Показывает окно поверх экрана блокировки и включает экран; на старых версиях
     * Android то же делают флаги окна.
     */
    private fun showOverLockScreen() {
        // O_MR1 is API 27, where these activity methods replace the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
    }

    companion object {
        private const val TAG = "CallActivity"
        const val ACTION_ANSWER = "org.lorvavex.app.calls.ANSWER"
    }
}

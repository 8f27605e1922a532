package org.lorvavex.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.OwnSession
import org.lorvavex.app.data.PhoneFeature
import org.lorvavex.app.push.Notifications

@Composable
fun SettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onStartPhoneCall: (sessionId: String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var friendCount by remember { mutableStateOf<Int?>(null) }
    var requestCount by remember { mutableStateOf<Int?>(null) }
    var diskSize by remember { mutableLongStateOf(0L) }
    var confirm by remember { mutableStateOf(Confirm.NONE) }
    var wipeQRShown by remember { mutableStateOf(Pair("", "")) }
    var qrDialogShown by remember { mutableStateOf(false) }
    var syncing by remember { mutableStateOf(false) }
    var lockAlert by remember { mutableStateOf(LockAlert.NONE) }

    var lockAvailable by remember {
        // This is read once at first composition. The resume effect above keeps it current.
        mutableStateOf(container.lock.available())
    }
    var notificationsEnabled by remember {
        mutableStateOf(Notifications.enabled(context))
    }
    var language by remember {
        mutableStateOf(container.preferences.languageNow())
    }
    var pendingQrRequest by remember { mutableStateOf<QrLoginRequest?>(null) }
    var pendingQrOpen by remember { mutableStateOf(false) }

    // Lock availability, notification permission and language may change while the app is paused.
    LifecycleResumeEffect(Unit) {
        lockAvailable = container.lock.available()
        notificationsEnabled = Notifications.enabled(context)
        language =
            container.preferences.languageNow()
        onPauseOrDispose { }
    }

    // Refreshes the profile, friend counts, the phone session and the disk usage; skipped while a reload is running.
    suspend fun reload() {
        if (loading) return
        loading = true
        try {
            container.refreshMe()
            // Each count is fetched on its own; a failed call keeps the previous value, which
            // stays null until a call succeeds.
            runCatching { container.api.friends().size }.onSuccess { friendCount = it }
            runCatching { container.api.friendRequests().size }.onSuccess { requestCount = it }
            if (PhoneFeature.enabled) OwnSession.refresh(container.api)
            diskSize =
                withContext(Dispatchers.IO) { container.files.diskSize() + container.imageCacheSize() }
        } finally {
            // Reset in finally so that a failure in refreshMe, which is not caught here, does not
            // leave loading true and block every later reload.
            loading = false
        }
    }
    LaunchedEffect(Unit) { reload() }
    LifecycleResumeEffect(Unit) {
        // Disk usage is polled every 5 seconds only while the screen is resumed, with the first
        // reading right away. The job is cancelled on pause, so it never runs in the background.
        val job = scope.launch {
            while (true) {
                // The size calls run on the IO dispatcher to keep them off the main thread.
                diskSize = withContext(Dispatchers.IO) {
                    container.files.diskSize() + container.imageCacheSize()
                }
                delay(5000)
            }
        }
        onPauseOrDispose { job.cancel() }
    }
}

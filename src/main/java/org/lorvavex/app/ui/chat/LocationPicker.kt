/*
 * Offers a bottom sheet that sends the device's current position to a chat through onSend. Tapping
 * the single row checks permissions, asking for fine and coarse location if neither is held. The
 * lookup then tries three sources in turn: a last-known reading under two minutes old, then a live
 * fix from the enabled providers within 12 seconds, then an older last-known reading that the user
 * must confirm. Three remembered values, locating, failure and stale, choose between the spinner,
 * the stale confirmation and the pick row with an error line. A successful send is followed by
 * onDismiss, and a refused permission calls onDenied and then onDismiss.
 */
package org.lorvavex.app.ui.chat

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon

/**
 * This is compared with the floored minute count from ageMinutes. A reading 119 seconds old (1
 * minute) counts as fresh, while one 120 seconds old (2 minutes) does not.
 */
private const val FRESH_MINUTES = 2L

/**
 * Sheet for sending the current location. A last-known reading is sent
 * directly only when it is younger than [FRESH_MINUTES] minutes; otherwise a
 * live fix is requested, and if none arrives an older last-known reading is
 * offered as stale.
 */
@Composable
fun LocationPickerSheet(
    onDismiss: () -> Unit,
    onSend: (lat: Double, lng: Double, accuracyMeters: Double?) -> Unit,
    onDenied: () -> Unit,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while the lookup coroutine runs; while it is set, the spinner branch wins over every
    // other state.
    var locating by remember { mutableStateOf(false) }
    // Error text shown under the pick row; it is cleared at the start of each lookup that has a
    // LocationManager.
    var failure by remember { mutableStateOf<String?>(null) }
    // Set when no fresh or live fix was found but an older reading exists; once non-null, the
    // sheet switches to the confirmation for that reading.
    var stale by remember { mutableStateOf<Location?>(null) }

    fun send(location: Location) {
        // Accuracy is passed as null when the reading reports none, so the receiver is not given a
        // meaningless radius.
        onSend(location.latitude, location.longitude, location.accuracy.toDouble().takeIf { location.hasAccuracy() })
        onDismiss()
    }

    fun locate() {
        // A missing LocationManager fails at once with the short error, without showing the
        // spinner.
        val manager = context.getSystemService(LocationManager::class.java)
        if (manager == null) {
            failure = context.getString(R.string.location_failed)
            return
        }
        failure = null
        locating = true
        scope.launch {
            // The elvis reaches currentFix only when there is no last-known reading or that
            // reading is two minutes old or more. For example, a reading 5 minutes old is skipped
            // and a live fix is awaited for up to 12 seconds.
            val fresh = lastKnown(manager)?.takeIf { ageMinutes(it) < FRESH_MINUTES } ?: currentFix(context, manager)
            // Cleared before branching so the stale or error state can show; on success, send
            // closes the sheet anyway.
            locating = false
            if (fresh != null) {
                send(fresh)
                return@launch
            }
            // Read again with no age limit, so a reading rejected above as too old can still be
            // offered as stale.
            val cached = lastKnown(manager)
            if (cached == null) {
                failure = context.getString(R.string.location_failed_body)
            } else {
                stale = cached
            }
        }
    }

    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        if (result.values.any { it }) {
            // Reached when at least one of the two permissions was granted, so coarse location
            // alone is enough to proceed.
            locate()
        } else {
            // Denying is a normal outcome, never a crash or a fake send.
            onDenied()
            onDismiss()
        }
    }

    fun request() {
        // If either permission is already held, the system dialog is skipped; otherwise the
        // launcher asks for both and its callback above decides what follows.
        val granted = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            locate()
        } else {
            launcher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surfaceSecondary) {
        Column(modifier = Modifier.navigationBarsPadding().padding(bottom = 16.dp)) {
            // Copied into a plain local because the delegated stale property cannot be smart cast
            // to non-null in the branch below.
            val staleLocation = stale
            when {
                // Branch order sets priority: the spinner beats the stale confirmation, which
                // beats the default row.
                locating -> Row(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = colors.accent)
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.location_finding), color = colors.textSecondary)
                }

                staleLocation != null -> Column(modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) {
                    Text(
                        stringResource(R.string.location_stale_title),
                        style = TextStyle(fontWeight = FontWeight.Medium, fontSize = 16.sp),
                        color = colors.textPrimary,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        stringResource(R.string.location_stale_body, ageText(context, ageMinutes(staleLocation))),
                        style = TextStyle(fontSize = 14.sp),
                        color = colors.textSecondary,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        TextButton(onClick = onDismiss) {
                            Text(stringResource(R.string.chat_cancel), color = colors.textSecondary)
                        }
                        // Sends the stale reading the same way send does, with accuracy null when
                        // absent, and then closes the sheet.
                        TextButton(onClick = {
                            onSend(
                                staleLocation.latitude,
                                staleLocation.longitude,
                                staleLocation.accuracy.toDouble().takeIf { staleLocation.hasAccuracy() },
                            )
                            onDismiss()
                        }) {
                            Text(stringResource(R.string.chat_send), color = colors.accent)
                        }
                    }
                }

                else -> {
                    // This row is the only entry point to request(); tapping it again after a
                    // failure reruns the whole permission and lookup path.
                    PickRow(Icons.Default.Place, stringResource(R.string.location_send), stringResource(R.string.location_send_sub)) { request() }
                    failure?.let {
                        Text(
                            it,
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                            style = TextStyle(fontSize = 13.sp),
                            color = colors.danger,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PickRow(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    val colors = Falcon.colors
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // RoundedCornerShape(50) is a 50 percent corner radius, which turns the 40 dp square into
        // a circle behind the icon.
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(50)).background(colors.accent.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, tint = colors.accent, modifier = Modifier.size(20.dp)) }
        Column {
            Text(title, style = TextStyle(fontWeight = FontWeight.Medium, fontSize = 16.sp), color = colors.textPrimary)
            if (subtitle != null) Text(subtitle, style = TextStyle(fontSize = 13.sp), color = colors.textTertiary)
        }
    }
}

private fun ageMinutes(location: Location): Long {
    // Both timestamps come from the elapsed-realtime clock, so changes to the wall clock do not
    // affect the age.
    val ageNanos = SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos
    // Integer division floors to whole minutes, so 150 seconds gives 2. coerceAtLeast keeps a
    // timestamp slightly ahead of the clock from producing a negative age.
    return (ageNanos / 60_000_000_000L).coerceAtLeast(0)
}

private fun ageText(context: Context, minutes: Long): String = when {
    minutes < 1 -> context.getString(R.string.location_age_now)
    minutes < 60 -> context.getString(R.string.location_age_minutes, minutes.toInt())
    // Hours are floored as well, so 135 minutes shows as 2 hours; anything from 1440 minutes up
    // uses the single day string.
    minutes < 24 * 60 -> context.getString(R.string.location_age_hours, (minutes / 60).toInt())
    else -> context.getString(R.string.location_age_day)
}

/**
 * Checks only GPS and network. A provider that throws is treated as having no reading, and the
 * newest remaining reading by elapsed-realtime time wins, or null if there is none. Callers reach
 * it only after request() has found or been granted a location permission.
 */
@SuppressLint("MissingPermission")
private fun lastKnown(manager: LocationManager): Location? =
    listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.elapsedRealtimeNanos }

/** Requests one live fix from every enabled provider and returns the first
 * non-null result, or null when none arrives within 12 seconds. */
@SuppressLint("MissingPermission")
private suspend fun currentFix(context: Context, manager: LocationManager): Location? {
    // The fused provider is added only on API 31 and later, and providers whose enabled check
    // throws count as disabled.
    val candidates = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
        add(LocationManager.NETWORK_PROVIDER)
        add(LocationManager.GPS_PROVIDER)
    }.filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
    // With no enabled provider, this returns null immediately instead of waiting out the timeout.
    if (candidates.isEmpty()) return null
    // On timeout, withTimeoutOrNull cancels the inner continuation, which runs the
    // invokeOnCancellation handler below.
    return withTimeoutOrNull(12_000) {
        suspendCancellableCoroutine { cont ->
            val signals = candidates.map { CancellationSignal() }
            // Counts providers that have not yet reported; only when it reaches 0 with no location
            // found does the result become null. For example, with network and GPS, a null from
            // network leaves 1, and a fix from GPS then resumes with that fix.
            var remaining = candidates.size
            // Every provider callback is delivered on this main-thread executor.
            val executor = ContextCompat.getMainExecutor(context)
            candidates.forEachIndexed { index, provider ->
                try {
                    // The isActive guard drops callbacks that arrive after a result was delivered
                    // or the wait was cancelled, so the continuation is resumed at most once.
                    LocationManagerCompat.getCurrentLocation(manager, provider, signals[index], executor) { location ->
                        if (!cont.isActive) return@getCurrentLocation
                        remaining--
                        if (location != null) {
                            // The first non-null fix cancels the other providers' requests before
                            // resuming.
                            signals.forEach { it.cancel() }
                            cont.resume(location)
                        } else if (remaining == 0) {
                            cont.resume(null)
                        }
                    }
                } catch (_: Throwable) {
                    // A provider whose request throws is counted as finished with no fix.
                    remaining--
                    if (remaining == 0 && cont.isActive) cont.resume(null)
                }
            }
            // Registered after all requests have started; it cancels every signal when the wait is
            // cancelled, for example by the 12-second timeout.
            cont.invokeOnCancellation { signals.forEach { it.cancel() } }
        }
    }
}

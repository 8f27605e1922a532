/*
 * Decides whether the contacts screen may show its content and, if not, which prompt to show in
 * its place. contactsAccess derives a ContactsAccess value from the sync preference, the
 * READ_CONTACTS grant, the activity's rationale flag and a stored "asked" flag.
 * rememberContactsAccess keeps that value in Compose state and recomputes it on each resume.
 * ContactsAccessGate reads the same state and renders the content only for Full. For the other
 * states, each button changes prefs, launches the permission request or opens app settings, and
 * where it can it writes the recomputed state back so the screen switches at once.
 */
package org.lorvavex.app.ui.contacts

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NoEncryption
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ContactsPrefs
import org.lorvavex.app.ui.common.CenteredScroll
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.PillStyle

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. It returns null
 * when the chain ends at a context that is not a wrapper, such as an application context.
 */
private fun Context.findActivity(): Activity? {
    var context = this
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

/** Works out the current contacts access from the sync switch, the permission and whether it was asked. */
internal fun contactsAccess(context: Context, prefs: ContactsPrefs): ContactsAccess = when {
    // Order matters: sync being off wins even over a held permission, and a grant wins over the
    // stored asked flag.
    !prefs.syncContacts -> ContactsAccess.Off
    context.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED -> ContactsAccess.Full
    // Without an Activity the let yields null, which is not true, so the check falls through to
    // the asked flag.
    context.findActivity()?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.READ_CONTACTS) } == true ->
        ContactsAccess.NotAsked // denied once — the app may ask again
    prefs.permissionAsked -> ContactsAccess.Denied // asked before, silently refused
    else -> ContactsAccess.NotAsked // never offered yet
}

/**
 * The access state, re-checked whenever the screen returns to the foreground.
 * Drops to Off without an app restart when contacts sync is switched off elsewhere.
 */
@Composable
internal fun rememberContactsAccess(prefs: ContactsPrefs): MutableState<ContactsAccess> {
    val context = LocalContext.current
    // Unkeyed remember computes the start value once; later changes come from the resume observer
    // or from callers writing to the state.
    val access = remember { mutableStateOf(contactsAccess(context, prefs)) }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner gets a fresh observer and the old one is removed. A
    // newly added observer is brought up to the current state, so it also sees ON_RESUME if the
    // screen is already resumed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                access.value = contactsAccess(context, prefs)
            }
        }
        lifecycleOwner.addObserver(observer)
        onDispose { lifecycleOwner.removeObserver(observer) }
    }
    return access
}

/** Counts screen returns to the foreground. */
@Composable
internal fun rememberResumeTick(): Int {
    // The tick only grows, so callers can use the returned value as a key to re-run work after
    // each resume.
    val tick = remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) tick.intValue++
        }
        lifecycleOwner.addObserver(observer)
        onDispose { lifecycleOwner.removeObserver(observer) }
    }
    return tick.intValue
}

/**
 * State-by-state gate for the contacts screen:
 * - Off      — a button that switches contacts sync on.
 * - NotAsked — "Allow access", which shows the system permission dialog.
 * - Denied   — a button into the app's page in Android settings.
 * - Full     — the content.
 */
@Composable
internal fun ContactsAccessGate(
    data: ContactsData,
    access: MutableState<ContactsAccess>,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True from the launch of the system dialog until its result arrives; it disables the Off and
    // NotAsked buttons so a second tap cannot launch the request twice.
    val asking = remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        asking.value = false
        // The state is recomputed rather than derived from granted, so a refusal lands on NotAsked
        // or Denied depending on the rationale flag and the asked flag set by ask.
        access.value = contactsAccess(context, data.prefs)
        if (granted) scope.launch { data.sync(true) } // straight into the contacts, no tap
    }

    fun ask() {
        // Set before the launch, so a request that the system refuses without showing a dialog
        // reads as Denied on the next check instead of NotAsked again.
        data.prefs.permissionAsked = true
        asking.value = true
        launcher.launch(Manifest.permission.READ_CONTACTS)
    }

    when (access.value) {
        ContactsAccess.Full -> content()
        ContactsAccess.Off -> Gate(
            modifier = modifier,
            icon = Icons.Outlined.PersonOff,
            title = stringResource(R.string.gate_off_title),
            text = stringResource(R.string.gate_off_text),
            button = stringResource(R.string.gate_off_button),
            testTag = "contacts.enable",
            busy = asking.value,
        ) {
            // Switch sync on, then ask for the permission if it was never requested.
            data.prefs.syncContacts = true
            // After sync is switched on, a held permission gives Full, a never-asked one gives
            // NotAsked, and a refused one gives Denied; only NotAsked opens the dialog.
            val now = contactsAccess(context, data.prefs)
            access.value = now
            if (now == ContactsAccess.NotAsked) {
                ask()
            } else {
                // Runs in the composition's scope, which is cancelled if the gate leaves the
                // composition before sync finishes.
                scope.launch { data.sync(now.canRead) }
            }
        }

        ContactsAccess.NotAsked -> Gate(
            modifier = modifier,
            icon = Icons.Outlined.PersonSearch,
            title = stringResource(R.string.gate_ask_title),
            text = stringResource(R.string.gate_ask_text),
            button = stringResource(if (asking.value) R.string.gate_ask_busy else R.string.gate_ask_button),
            testTag = "contacts.allow",
            busy = asking.value,
            onClick = ::ask,
        )

        // The settings page sends no result back, so the button is never disabled and the state
        // changes only when something else re-runs contactsAccess.
        ContactsAccess.Denied -> Gate(
            modifier = modifier,
            icon = Icons.Outlined.NoEncryption,
            title = stringResource(R.string.gate_denied_title),
            text = stringResource(R.string.gate_denied_text),
            button = stringResource(R.string.gate_denied_button),
            testTag = "contacts.settings",
            busy = false,
        ) {
            // The new-task flag lets the start succeed even when the context is not an Activity.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failure to start, such as no settings activity being found, is swallowed and the
            // gate stays as it is.
            runCatching { context.startActivity(intent) }
        }
    }
}

/**
 * Shared layout for the three prompt states: a full-size centered scroll that holds an empty-state
 * panel with one filled pill button, tagged for UI tests.
 */
@Composable
private fun Gate(
    modifier: Modifier,
    icon: ImageVector,
    title: String,
    text: String,
    button: String,
    testTag: String,
    busy: Boolean,
    onClick: () -> Unit,
) {
    CenteredScroll(modifier.fillMaxSize()) {
        EmptyState(
            icon = icon,
            title = title,
            preset = EmptyPreset.Contacts,
            text = text,
        ) {
            // While busy the button is disabled, so a tap in that state does not run onClick.
            GoldPillButton(
                text = button,
                onClick = onClick,
                style = PillStyle.Filled,
                modifier = Modifier.testTag(testTag),
                enabled = !busy,
                contentPadding = PaddingValues(horizontal = 28.dp, vertical = 13.dp),
            )
        }
    }
}

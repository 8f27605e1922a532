/*
 * Draws the app lock gate and connects it to the state flows of an AppLock. LockScreen collects
 * promptRequests, lastError and failures and shows an icon, a title, any error and an unlock
 * button. Once lockEscapeVisible allows it, the screen also offers a logout path behind a
 * confirmation alert. The automatic prompt waits until the host lifecycle is resumed before it
 * calls onUnlock, so it does not fire while the app is in the background. LockDialog hosts
 * LockScreen in a full-screen dialog window and leaves controls and autoPrompt at their defaults.
 */
package org.lorvavex.app.ui.lock

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.withResumed
import kotlinx.coroutines.delay
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.security.AppLock
import org.lorvavex.app.security.lockEscapeVisible
import org.lorvavex.app.ui.common.CenteredScroll
import org.lorvavex.app.ui.common.FalconAlert

/**
 * Full-screen "Falcon is locked" gate. Requests the unlock prompt automatically when a new
 * prompt request arrives, and offers an unlock button. After repeated failures or a timeout,
 * logging out is offered as a way out. Paints an opaque background over everything.
 */
@Composable
fun LockScreen(
    lock: AppLock,
    onUnlock: () -> Unit,
    onSignOut: () -> Unit,
    /** False: paint only the empty background (no prompt, no controls). */
    controls: Boolean = true,
    /** False: skip the automatic unlock prompt. */
    autoPrompt: Boolean = true,
) {
    val colors = Falcon.colors

    // Both flags must be true. When controls is false, the automatic prompt is skipped even if
    // autoPrompt is true, so a background-only screen never calls onUnlock by itself.
    if (controls && autoPrompt) {
        // Each new prompt request triggers onUnlock once, as soon as the lifecycle is
        // resumed; [AppLock.takeAutoPrompt] decides whether the request is still due.
        val request by lock.promptRequests.collectAsState()
        // The lifecycle is read here and not inside the effect, because composition locals such as
        // LocalLifecycleOwner can only be read in composable scope.
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // The effect is keyed on request, so it restarts whenever the collected value changes, and
        // any earlier run that is still waiting for resume is cancelled. If the same value is
        // emitted again, nothing is relaunched.
        LaunchedEffect(request) {
            if (!lock.takeAutoPrompt(request)) return@LaunchedEffect
            // The empty block is used only to suspend until the lifecycle reaches RESUMED. If the
            // effect leaves composition first, the coroutine is cancelled and onUnlock is not
            // called, even though takeAutoPrompt has already returned true for this request.
            lifecycle.withResumed { }
            onUnlock()
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = colors.surface) {
        // Returning here leaves only the opaque surface. None of the flows below are collected and
        // the 15 s timer never starts.
        if (!controls) return@Surface
        val lastError by lock.lastError.collectAsState()
        val failures by lock.failures.collectAsState()
        // Offer logging out after repeated failures or a 15 s wait so the user is never stuck.
        var waited by remember { mutableStateOf(false) }
        // With the Unit key, the timer runs once for each entry into composition. If the screen
        // leaves composition and comes back, remember is lost, so waited starts again from false
        // and the full 15 s wait begins again.
        LaunchedEffect(Unit) {
            delay(15_000)
            waited = true
        }
        // This value is recomputed on every recomposition, so a change in either failures or
        // waited can show the escape section. The threshold rule itself lives in
        // lockEscapeVisible.
        val stuck = lockEscapeVisible(failures, waited)
        // This flag is remembered so the alert survives recomposition. It resets to false when the
        // screen leaves composition.
        var confirmLogout by remember { mutableStateOf(false) }

        CenteredScroll(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 32.dp, vertical = 24.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(colors.accent.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = colors.accent,
                )
            }
            Spacer(Modifier.height(20.dp))
            Text(
                text = stringResource(R.string.lock_title),
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.lock_text),
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 14.sp),
            )
            // A null error removes both the text and its spacer, so the layout closes up when
            // there is no error.
            lastError?.let { error ->
                Spacer(Modifier.height(12.dp))
                Text(
                    text = error,
                    modifier = Modifier.testTag("lock.error"),
                    color = colors.danger,
                    textAlign = TextAlign.Center,
                    style = TextStyle(fontSize = 14.sp),
                )
            }
            Spacer(Modifier.height(28.dp))
            // Each tap calls onUnlock directly, without going through takeAutoPrompt. A manual
            // unlock therefore works regardless of the state of prompt requests.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(colors.accentGradient)
                    .clickable(onClick = onUnlock)
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.lock_open),
                    color = colors.onAccent,
                    style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                )
            }

            // The escape: after repeated failures or a timeout, offer log out so a locked
            // app can never trap the user.
            AnimatedVisibility(
                visible = stuck,
                enter = fadeIn(tween(250)),
                exit = fadeOut(tween(250)),
            ) {
                // This content fades in over 250 ms when stuck becomes true. If stuck later turns
                // false, the content fades out over the same duration.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Spacer(Modifier.height(22.dp))
                    Text(
                        text = stringResource(R.string.lock_cant_open),
                        color = colors.textTertiary,
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 13.sp),
                    )
                    Spacer(Modifier.height(10.dp))
                    // Tapping here only opens the confirmation alert. Signing out requires the
                    // alert's confirm action.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { confirmLogout = true }
                            .testTag("lock.logout")
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            stringResource(R.string.lock_logout),
                            color = colors.danger,
                            style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = stringResource(R.string.lock_logout_note),
                        color = colors.textTertiary,
                        textAlign = TextAlign.Center,
                        style = TextStyle(fontSize = 12.sp),
                    )
                }
            }
        }

        // The alert is placed outside CenteredScroll so it is not part of the scrolling layout.
        // onConfirm clears the flag before calling onSignOut, so the alert closes even if the host
        // keeps this screen showing.
        if (confirmLogout) {
            FalconAlert(
                title = stringResource(R.string.lock_logout_q),
                onDismiss = { confirmLogout = false },
                message = stringResource(R.string.lock_logout_msg),
                confirmLabel = stringResource(R.string.settings_logout_confirm),
                onConfirm = {
                    confirmLogout = false
                    onSignOut()
                },
                destructive = true,
            )
        }
    }
}

/**
 * The unlock gate: [LockScreen] presented in its own full-screen [Dialog] window, so the
 * content below is not reachable while locked. Back press dismisses via [onBack]; clicks
 * outside do not.
 */
@Composable
fun LockDialog(
    lock: AppLock,
    onUnlock: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
) {
    // usePlatformDefaultWidth = false and decorFitsSystemWindows = false together let the surface
    // fill the whole window, including the areas behind the system bars. The systemBarsPadding
    // inside LockScreen keeps the controls clear of those bars.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // This call uses the defaults, so both the controls and the automatic prompt are active
        // inside the dialog.
        LockScreen(lock, onUnlock, onSignOut)
    }
}

/*
 * Counts active protected chat windows in the shared ProtectedScreens.held. While other windows
 * are still counted, the code keeps FLAG_SECURE on the host activity's window. guardFor picks
 * ViewerGuard.all for an open list and ViewerGuard.Open otherwise.
 */
package org.lorvavex.app.ui.chat

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MediaItem
import org.lorvavex.app.data.ViewerGuard
import org.lorvavex.app.ui.common.SecureWindow
import org.lorvavex.app.ui.common.findHostActivity

@Composable
fun ProtectedChatWindow(active: Boolean, app: AppContainer) {
    val activity =
        if (active) {
            LocalContext.current.findHostActivity()
        } else {
            null
        }
    if (activity != null) {
        // Keying on activity means a new host activity disposes the old count before adding one
        // for the new activity.
        DisposableEffect(activity) {
            ProtectedScreens.held++
            onDispose {
                ProtectedScreens.held--
                if (ProtectedScreens.held > 0) {
                    activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                    // Re-apply once more after the current frame while protection is still held.
                    activity.window.decorView.post {
                        // The count is checked again because it can drop to zero before the posted
                        // block runs.
                        if (ProtectedScreens.held > 0) {
                            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    }
                }
            }
        }
    }
    SecureWindow(active, app)
}

/** What a viewer opened over this list can do around it. */
fun guardFor(
    list: List<MediaItem>,
    open: Boolean,
): ViewerGuard = if (open) ViewerGuard.all(list) else ViewerGuard.Open

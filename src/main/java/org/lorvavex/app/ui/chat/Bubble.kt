package org.lorvavex.app.ui.chat

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.design.Falcon

private fun bubbleWidth(state: MutableFloatState): Float = state.floatValue

private var MutableState<Boolean>.isBubbleExpanded: Boolean
    get() = value
    set(value) { this.value = value }

private fun SemanticsPropertyReceiver.customActionSemantics(label: String, action: () -> Unit) {
    // Replaces any custom actions already on this node with just this one; returning true reports
    // the action as handled.
    customActions = listOf(CustomAccessibilityAction(label) { action(); true })
}

/** Red "not sent" line, plus a retry action when the message's client id is known. */
@Composable
fun NotSentLine(clientId: String?) {
    val c = Falcon.colors
    // Read here because composition locals are only available during composition, not inside the
    // click callback that uses it.
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // No content description because the text beside the icon carries the meaning.
        Icon(Icons.Filled.Error, null, Modifier.size(13.dp), tint = c.danger)
        Text(stringResource(R.string.chat_not_sent), style = TextStyle(fontSize = 12.sp), color = c.danger)
        // Without a client id there is nothing to resend, so only the warning shows.
        if (clientId != null) {
            Text(
                stringResource(R.string.chat_retry_send),
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = { retrySend(context, clientId) })
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = c.accent,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

// Messages that failed to send carry a "failed:" id prefix.
inline val Message.notSent get() = id.startsWith("failed:")

/**
 * Re-sends a failed message through the container's socket client. Errors and a missing
 * app container are ignored.
 */
private fun retrySend(context: Context, clientId: String) {
    runCatching {
        // applicationContext reaches the Application even when the local context is an Activity;
        // the safe cast turns other types into a no-op.
        val app = context.applicationContext as? FalconApp
        app?.container?.socket?.retrySend(clientId)
    }
}

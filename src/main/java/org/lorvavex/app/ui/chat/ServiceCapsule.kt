package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.ServiceInfo
import org.lorvavex.app.data.ServiceKind
import org.lorvavex.app.data.ServiceMessages
import org.lorvavex.app.design.Falcon

// A service event rendered as a centered text capsule, capped at 80% of the screen width.
@Composable
fun ServiceCapsule(
    message: Message,
    info: ServiceInfo,
    pinnedText: String?,
    // Shapes the capsule like the surrounding message bubbles.
    frame: MessageFrame?,
    // Tap handler; the capsule is only clickable when this or onLongPress is set.
    onOpenPinned: (() -> Unit)?,
    onLongPress: (() -> Unit)?,
) {
    val theme = Falcon.colors
    val svcText = serviceText(info, pinnedText)
    // For example, a 360dp-wide screen caps the capsule at 288dp. The cap follows the
    // configuration, so it is recomputed after rotation.
    val maxWidth = (LocalConfiguration.current.screenWidthDp * 0.8f).dp
    val bubble =
        Modifier
            .widthIn(max = maxWidth)
            .messageFrame(frame)
            .clip(RoundedCornerShape(14.dp))
            .background(theme.surfaceSecondary.copy(alpha = 0.85f))
    // Without any handler the capsule stays a plain, non-interactive item.
    val pressEnabled = onOpenPinned != null || onLongPress != null
    val pressModifier = if (pressEnabled) {
        // Keyed on onOpenPinned so the click lambda keeps the same identity across recompositions
        // until the handler changes. onClick cannot be null, so when only onLongPress is set, a
        // tap does nothing.
        val onOpen: () -> Unit = remember(onOpenPinned) { { onOpenPinned?.invoke() } }
        Modifier.combinedClickable(onClick = onOpen, onLongClick = onLongPress)
    } else Modifier
    // Exposes the service kind to accessibility services.
    val a11yDescription: SemanticsPropertyReceiver.() -> Unit = remember(info) { { stateDescription = info.kind.key } }

    // The full-width row with centered arrangement keeps the capsule centered under its 80% width
    // cap.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
        content = {
            Text(
                text = svcText,
                modifier =
                    bubble
                        .then(pressModifier)
                        .padding(horizontal = 10.dp, vertical = 5.dp)
                        .semantics(mergeDescendants = false, properties = a11yDescription)
                        // Test anchor: one capsule per service event.
                        .testTag("svc.capsule." + message.id),
                color = theme.textSecondary,
                textAlign = TextAlign.Center,
                style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
            )
        },
    )
}

// Resolves the one-line text shown for a service event.
@Composable
fun serviceText(info: ServiceInfo, pinnedText: String?): String {
    // This when is used as a value and has no else, so every ServiceKind needs a branch. A new
    // kind will not compile until it gets one here.
    return when (info.kind) {
        ServiceKind.Created -> stringResource(R.string.svc_created)
        // A missing title is formatted as an empty string rather than falling back to another
        // text.
        ServiceKind.Title -> stringResource(R.string.svc_title, info.title ?: "")
        ServiceKind.Photo -> stringResource(R.string.svc_photo)
        ServiceKind.PhotoRemoved -> stringResource(R.string.svc_photo_removed)
        // Keyed on pinnedText, so the quote is rebuilt only when the pinned text changes.
        ServiceKind.Pinned ->
            // Falls back to the plain "pinned" text when no quote can be built.
            remember(pinnedText) { ServiceMessages.pinnedQuote(pinnedText) }
                ?.let { stringResource(R.string.svc_pinned_quote, it) }
                ?: stringResource(R.string.svc_pinned)
    }
}

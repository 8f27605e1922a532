package org.lorvavex.app.ui.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.ui.common.Avatar

// The story header: author avatar, name and subtitle, the optional menu button and the close button.
@Composable
private fun StoryHeader(
    group: StoryGroup,
    subtitle: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    menuModifier: Modifier = Modifier,
    onMenuClick: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(group.user.id, group.user.displayName, group.user.avatar, size = 34.dp)
        Spacer(Modifier.width(10.dp))
        // Takes all remaining width, keeping the buttons at the end while long text ellipsizes.
        Column(Modifier.weight(1f)) {
            // Falls back to the username when the display name is blank.
            Text(
                group.user.displayName.ifBlank { group.user.username },
                color = Color.White,
                style = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // With no subtitle the row is dropped, so the name centres beside the avatar.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.7f),
                    style = TextStyle(fontSize = 12.sp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        if (onMenuClick != null) {
            // Read here because stringResource is composable and cannot be called inside the
            // semantics block.
            val moreDescription = stringResource(R.string.storyview_more)
            // pointerInput(Unit) never restarts, so the tap handlers keep the lambda they first
            // captured; reading through this state makes a changed onMenuClick take effect.
            val currentOnMenuClick by rememberUpdatedState(onMenuClick)
            // The 44 dp box is the touch target; only the inner 32 dp circle is visible.
            val viewModifier = menuModifier
                .size(44.dp)
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { currentOnMenuClick() })
                }
                .semantics {
                    contentDescription = moreDescription
                    // detectTapGestures adds no click action, so accessibility services could not
                    // activate the button without this; returning true reports the action as
                    // handled.
                    onClick(label = moreDescription) {
                        currentOnMenuClick()
                        true
                    }
                }
                .testTag("story.otherMenu")
            Box(viewModifier, contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The outer Box already carries the description, so the icon stays silent to
                    // avoid announcing it twice.
                    Icon(Icons.Default.MoreHoriz, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
            }
        }
        Box(
            Modifier
                .size(44.dp)
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { onClose() })
                }
                .testTag("story.close"),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.4f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.a11y_close), modifier = Modifier.size(15.dp), tint = Color.White)
            }
        }
    }
}

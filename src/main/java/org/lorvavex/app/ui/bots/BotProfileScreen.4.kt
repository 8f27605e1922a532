package org.lorvavex.app.ui.bots

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.design.Falcon

/**
 * Full-width 50dp pill with the accent gradient. The whole capsule is the click target, and tests
 * find it by the "nest.open" tag.
 */
@Composable
internal fun NestOpenCapsule(
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // One label serves as both the click action label and the content description, so screen
    // readers announce the same text as the visible button.
    val label = stringResource(R.string.p4_nest_open_a11y)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(CircleShape)
            .background(colors.accentGradient)
            .clickable(onClickLabel = label, onClick = onOpen)
            .semantics { contentDescription = label }
            .testTag("nest.open"),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.p4_nest_open),
            color = colors.onAccent,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Pure add-to-group gate. */
internal fun canAddToChats(bot: BotProfile, groupsOn: Boolean): Boolean =
    groupsOn && bot.status == "active" && bot.canJoinGroups

/**
 * Each section adds its own 20dp top padding, so stacked sections are spaced without separate
 * spacers.
 */
@Composable
private fun Section(title: String, body: String, tag: String) {
    val colors = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .padding(top = 20.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Titles are uppercased here, so callers pass normal case. Kotlin's uppercase() ignores
        // the device locale.
        Text(
            text = title.uppercase(),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, letterSpacing = 0.2.sp),
        )
        Text(
            text = body,
            color = colors.textPrimary,
            style = TextStyle(fontSize = 16.sp),
        )
    }
}

/**
 * Centred, secondary-coloured single message line.
 */
@Composable
private fun StatusLine(text: String) {
    val colors = Falcon.colors
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        color = colors.textSecondary,
        textAlign = TextAlign.Center,
        style = TextStyle(fontSize = 14.sp),
    )
}

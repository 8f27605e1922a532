package org.lorvavex.app.ui.bots

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotProfile
import org.lorvavex.app.data.BotProfilePolicy
import org.lorvavex.app.data.P4Rules
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.miniapp.openMiniAppExternal

/** "Add to group…" tapped: dismiss, then open the add-to-group flow. */
private fun pickGroupAndClose(
    dismiss: MutableState<Boolean>,
    pick: (String, String) -> Unit,
    profile: BotProfile,
) {
    // Cleared before calling pick, so the state is already false when the add-to-group flow
    // starts.
    dismiss.value = false
    // The kind string must match the one pickGroup sends, so either entry point opens the same
    // flow.
    pick(profile.id, "group")
}

/** Channel counterpart of [pickGroupAndClose]. */
private fun pickChannelAndClose(
    dismiss: MutableState<Boolean>,
    pick: (String, String) -> Unit,
    profile: BotProfile,
) {
    dismiss.value = false
    pick(profile.id, "channel")
}

/** "Add to group…" button tapped: open the add-to-group flow. */
internal fun pickGroup(pick: (String, String) -> Unit, profile: BotProfile) =
    pick(profile.id, "group")

/** "Add to channel…" button tapped — see [pickGroup]. */
internal fun pickChannel(pick: (String, String) -> Unit, profile: BotProfile) =
    pick(profile.id, "channel")

// ── Privacy policy ─────────────────────────
@Composable
private fun BotPolicyRow(policy: BotProfilePolicy) {
    val colors = Falcon.colors
    val context = LocalContext.current
    // A standard policy shows the standard label; otherwise the policy URL's host
    // (or the whole URL when no host can be read) is shown. Tapping opens the URL.
    val host = if (policy.standard) {
        stringResource(R.string.p4_privacy_standard)
    } else {
        // When policyHost returns null, the full URL string is shown instead of a blank line.
        P4Rules.policyHost(policy.url) ?: policy.url
    }
    SettingsGroup {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { openMiniAppExternal(context, policy.url) }
                .padding(horizontal = 16.dp, vertical = 11.dp)
                .semantics(mergeDescendants = true) {}
                .testTag("bot.profile.privacy"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // No content description: the icon is decorative and the row's text already labels it.
            Icon(
                Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = colors.accent,
            )
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.p4_privacy_policy),
                    color = colors.textPrimary,
                    style = TextStyle(fontSize = 16.sp),
                )
                // One line only; a long URL fallback is cut at the row's remaining width.
                Text(
                    host,
                    color = colors.textSecondary,
                    maxLines = 1,
                    style = TextStyle(fontSize = 13.sp),
                )
            }
        }
    }
}

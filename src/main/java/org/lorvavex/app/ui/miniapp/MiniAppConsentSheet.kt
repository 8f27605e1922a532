/*
 * Shows a full-height modal bottom sheet that asks the user to consent to a mini app, built from
 * the fields of one MiniAppCard. Every action goes out through the caller's callbacks: onAllow,
 * onCancel, and onOpenPolicy with the policy URL. The caller also owns the busy flag, so the sheet
 * keeps no state of its own beyond scroll and sheet position. Closing the sheet by swipe or
 * outside tap calls the same onCancel as the Cancel button.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.lorvavex.app.R
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.design.Falcon

/**
 * Bottom sheet asking the user to allow a mini app.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MiniAppConsentSheet(
    card: MiniAppCard,
    busy: Boolean,
    onAllow: () -> Unit,
    onCancel: () -> Unit,
    onOpenPolicy: (String) -> Unit,
) {
    // Short alias for the Falcon theme palette, used for the container and all text colours below.
    val c = Falcon.colors
    // Passing onCancel as onDismissRequest makes a swipe-down or scrim tap count as a refusal.
    // skipPartiallyExpanded opens the sheet straight to full height.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = c.surfaceSecondary,
    ) {
        // Modifier order matters here. Navigation-bar padding sits outside the scroll, so the last
        // button never hides under the system bar. verticalScroll lets small screens reach the
        // buttons. testTagsAsResourceId exposes tags such as "miniapp.consent" as resource IDs for
        // UI automation.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp)
                .semantics { this.testTagsAsResourceId = true }
                .testTag("miniapp.consent"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            MiniAppIcon(card.name, card.icon, size = 64.dp)
            Spacer(Modifier.height(12.dp))
            // The card name is the format argument of the title string.
            Text(
                stringResource(R.string.miniapp_consent_title, card.name),
                style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                color = c.textPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("miniapp.consent.title"),
            )
            Spacer(Modifier.height(4.dp))
            // The domain and bot username fill the string's placeholders in that order, so
            // swapping the arguments would swap them in the text.
            Text(
                stringResource(R.string.miniapp_consent_line, card.domain, card.bot.username),
                style = TextStyle(fontSize = 14.sp),
                color = c.textSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.testTag("miniapp.consent.domain"),
            )
            // The spacer sits inside the condition, so an unverified card leaves no extra 6dp gap.
            if (card.verified) {
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MiniAppVerifiedMark()
                    Spacer(Modifier.width(4.dp))
                    Text(
                        stringResource(R.string.miniapp_verified),
                        style = TextStyle(fontSize = 13.sp),
                        color = c.chatsGoldText,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.miniapp_consent_main),
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                color = c.textPrimary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.miniapp_consent_note),
                style = TextStyle(fontSize = 14.sp),
                color = c.textSecondary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // The age rating is inserted as-is into the localized string.
            Text(
                stringResource(R.string.miniapp_consent_age, card.ageRating),
                style = TextStyle(fontSize = 13.sp),
                color = c.textSecondary,
            )
            // The link is drawn only when privacyPolicyUrl is non-null and isExternalLink accepts
            // it. Otherwise nothing appears, not even the top padding. The 6dp padding before
            // clickable stays outside the tap area, while the padding after it widens the touch
            // target by 6dp on each side.
            card.privacyPolicyUrl
                ?.takeIf { isExternalLink(it) }
                ?.let { policy ->
                    Text(
                        stringResource(R.string.miniapp_consent_privacy),
                        style = TextStyle(fontSize = 14.sp, textDecoration = TextDecoration.Underline),
                        color = c.chatsGoldText,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clickable { onOpenPolicy(policy) }
                            .padding(6.dp)
                            .testTag("miniapp.consent.privacy"),
                    )
                }

            Spacer(Modifier.height(18.dp))
            // The buttons are stacked with a 10dp gap and start-aligned inside this column, unlike
            // the centred content above.
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the Allow button receives busy, so the caller can reflect a pending consent
                // request there while Cancel stays unchanged.
                MiniAppCapsule(
                    title = stringResource(R.string.miniapp_allow),
                    onClick = onAllow,
                    busy = busy,
                    testTag = "miniapp.consent.allow",
                )
                // The outlined style sets Cancel apart from the primary Allow action, and it calls
                // the same onCancel used for dismissal.
                MiniAppCapsule(
                    title = stringResource(R.string.miniapp_cancel),
                    onClick = onCancel,
                    outlined = true,
                    testTag = "miniapp.consent.cancel",
                )
            }
        }
    }
}

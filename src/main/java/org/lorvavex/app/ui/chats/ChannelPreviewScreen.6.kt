package org.lorvavex.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics

// Subscribe bar drawn at the bottom of the channel preview.
@Composable
private fun SubscribeBar(banned: Boolean, member: Boolean, busy: Boolean, onSubscribe: () -> Unit) {
    val t = Falcon.colors
    val haptics = rememberHaptics()
    // Remembered so the same source survives recomposition. Because it is paired with indication =
    // null, pressing the button draws no ripple.
    val subscribeInteraction = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxWidth()
            .background(t.chatBarBackground)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Banned viewers who are not members get a notice instead of the button.
        if (banned && !member) {
            Text(
                stringResource(R.string.chprev_banned),
                color = t.textTertiary,
                style = FalconType.subheadline,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 6.dp).testTag("preview.banned"),
            )
        } else {
            // Reached by members even when banned is true, so a member always keeps the Open
            // button. Clicks are disabled while busy, so repeated taps cannot call onSubscribe
            // again until the flag clears. The same callback serves both Open and Subscribe.
            Box(
                Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(t.accentGradient, RoundedCornerShape(24.dp))
                    .clickable(interactionSource = subscribeInteraction, indication = null, role = Role.Button, enabled = !busy, onClick = {
                        FalconHaptics.tap(haptics)
                        onSubscribe()
                    })
                    .testTag("preview.subscribe"),
                contentAlignment = Alignment.Center,
            ) {
                // While busy, a 20dp spinner replaces the label. The 48dp minimum height keeps the
                // button from shrinking when that happens.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp, color = t.onAccent)
                } else {
                    Text(
                        stringResource(if (member) R.string.chprev_open else R.string.chprev_subscribe),
                        color = t.onAccent,
                        style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

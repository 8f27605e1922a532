/*
 * Shows a mini-app section on a profile: an optional preview strip for the main app, then a titled
 * column of the other apps. Tapping any row calls openFromProfile, which sends a launch request to
 * app.miniApps with source "profile", the card's id, and card.ref() as hint.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.design.Falcon

fun openFromProfile(
    app: AppContainer,
    card: MiniAppCard,
) {
    app.miniApps.open(
        MiniAppLaunchRequest(
            source = "profile",
            appId = card.id,
            hint = card.ref(),
        ),
    )
}

@Composable
fun MiniAppProfileSection(
    app: AppContainer,
    main: MiniAppCard?,
    apps: List<MiniAppCard>,
) {
    val colors = Falcon.colors
    // The preview strip depends only on main, so it still shows when the list below turns out
    // empty.
    if (main != null) {
        MiniAppPreviewStrip(main.previews, Modifier.padding(top = 12.dp))
    }
    // Drops any card sharing main's id so the main app is not listed twice; e.g. apps A, B, C with
    // main B leave rows A and C.
    val rows = apps.filterNot { it.id == main?.id }
    // With no other apps, the whole column is skipped, heading included.
    if (rows.isEmpty()) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .testTag("bot.profile.apps"),
    ) {
        Text(
            stringResource(R.string.miniapp_section),
            Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = colors.textSecondary,
            style = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
        rows.forEach { card ->
            AppLine(
                card = card,
                modifier =
                    Modifier
                        .clickable(onClick = remember(app, card) { { openFromProfile(app, card) } })
                        .testTag("bot.profile.app.${card.shortName}"),
            )
        }
    }
}

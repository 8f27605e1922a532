package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

// Footer notes for a bot card, separated by blank lines.
@Composable 
private fun MiniAppsNotes(card: BotCard) {
    // The footer line is always present and comes first.
    val lines = buildList {
        add(stringResource(R.string.botapp_footer))
        // The new-bot note is skipped when newUntil is null.
        card.newUntil?.let { add(stringResource(R.string.botapp_new_bot, BotDates.day(it))) }
        // The hash hint appears only when the card lists at least one app (null counts as none)
        // and its key lacks a web app secret.
        if (!card.apps.isNullOrEmpty() && !card.keyHasWebAppSecret) add(stringResource(R.string.botapp_hash_hint))
    }.joinToString("\n\n")

    Text(text = lines, color = Falcon.colors.textSecondary, style = FalconType.footnote, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp))
}

package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard

@Composable
fun BotMainAppPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    onBack: () -> Unit,
    onSaved: (BotCard) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val briefs = card.apps.orEmpty()
    // Only active apps are offered; if the stored main app is not active, no radio button shows as
    // selected.
    val active = briefs.filter { it.status == "active" }
    // Keyed on card.id, so the selection survives recreation but starts over from the stored main
    // app when another card is shown.
    val choice = rememberSaveable(card.id) { mutableStateOf(card.mainAppId) }
    // Starts from the stored main app's launch mode, or "compact" when there is no main app or it
    // has no mode.
    val mode = rememberSaveable(card.id) { mutableStateOf(briefs.firstOrNull { it.id == card.mainAppId }?.launchMode ?: "compact") }
    // busy and error use plain remember, so they are lost on configuration change, unlike choice
    // and mode.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Unsaved when the main app changed or, for a chosen app, its launch mode differs from the stored one
    val dirty = choice.value != card.mainAppId ||
        choice.value != null &&
        mode.value != (briefs.firstOrNull { it.id == choice.value }?.launchMode ?: "compact")
    BotSubpage(
        title = stringResource(R.string.p4_main_app),
        dirty = dirty, true, saving = busy.value,
        onSave = {
            BotMainAppPageSave(scope, busy, choice, mode, error, card, app, state, briefs, ctx, onSaved)
        },
        onBack = onBack, contentTag = "botmini.main.page",
    ) {
        Text(stringResource(R.string.p4_main_app_intro))
        Spacer(Modifier.height(8.dp))
        if (active.isEmpty()) {
            Text(stringResource(R.string.p4_noapps), color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            active.forEach { brief ->
                Row(
                    Modifier.fillMaxWidth().clickable { choice.value = brief.id }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = choice.value == brief.id, onClick = { choice.value = brief.id })
                    Text(brief.name, fontWeight = FontWeight.Medium)
                }
                // mode is one shared value, so picking another app keeps the previous mode, and
                // dirty compares it with the new app's stored mode.
                if (choice.value == brief.id) {
                    Column(Modifier.padding(start = 48.dp)) {
                        Text(stringResource(R.string.p4_launch_mode), style = MaterialTheme.typography.labelMedium)
                        // Scrolls so the three chips stay reachable on narrow screens.
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            listOf("compact" to R.string.p4_compact, "tall" to R.string.p4_tall,
                                "fullscreen" to R.string.p4_fullscreen).forEach { (value, label) ->
                                FilterChip(
                                    selected = mode.value == value, onClick = { mode.value = value },
                                    label = { Text(stringResource(label)) },
                                    modifier = Modifier.padding(horizontal = 4.dp).testTag("botmini.mode.$value"),
                                )
                            }
                        }
                    }
                }
            }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

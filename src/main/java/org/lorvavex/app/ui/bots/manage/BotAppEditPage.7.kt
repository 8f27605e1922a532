package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppLimits
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.SettingsGroup

@Composable
private fun BotAppModeGroup(mode: String, editable: Boolean, onPick: (String) -> Unit) =
    SettingsGroup(title = stringResource(R.string.botapp_f_mode)) {
        LaunchModePicker(mode, editable, "botapp.mode", onPick)
    }

/** AGES as a row of selectable pills. */
@Composable
private fun BotAppAgeGroup(age: String, editable: Boolean, onPick: (String) -> Unit) {
    val colors = Falcon.colors
    SettingsGroup(title = stringResource(R.string.botapp_f_age)) {
        Row(
            Modifier.fillMaxWidth().padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each entry in AGES gets an equal share of the row's width. Selection is an exact
            // string match, so an age not in AGES highlights no pill.
            BotAppRules.AGES.forEach { value ->
                val sel = value == age
                // The click lambda is remembered per onPick and value so that each pill gets the
                // same onClick instance across recompositions, and a new one only when either of
                // them changes.
                val select = remember(onPick, value) { { onPick(value) } }
                // A value's trailing "+" is dropped from its test tag, so "12+" becomes
                // "botapp.age.12". When editable is false the pills still show the selection but
                // ignore taps.
                Box(
                    Modifier.weight(1f).height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (sel) colors.accent else Color.Transparent)
                        .clickable(enabled = editable, role = Role.RadioButton, onClick = select)
                        .testTag("botapp.age.${value.removeSuffix("+")}"),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label's colour and weight follow the selection so that it stays readable
                    // on the accent background.
                    Text(
                        value,
                        style = FalconType.body.copy(
                            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        color = if (sel) colors.onAccent else colors.textPrimary,
                    )
                }
            }
        }
    }
}

@Composable
private fun BotAppMediaGroup(
    item: OwnerApp,
    limits: OwnerAppLimits,
    editable: Boolean,
    busy: Boolean,
    onIcon: () -> Unit,
    onPreviews: () -> Unit,
) = SettingsGroup {
    BotAppMediaGroupContent(editable, busy, onIcon, onPreviews, item, limits)
}

package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.SettingsField

/**
 * The description can span up to 8 lines. When editable is false, the field is shown but disabled.
 */
@Composable
private fun BotAppTextFields(
    form: BotAppForm,
    clear: (String) -> Unit,
    error: (String) -> String?,
    editable: Boolean,
) {
    val ph = stringResource(R.string.botapp_ph_description)
    FieldGroup(stringResource(R.string.botapp_f_description), null, error("description")) {
        SettingsField(form.description, { form.description = it; clear("description") }, ph,
            Modifier.testTag("botapp.field.description"),
            singleLine = false, maxLines = 8, enabled = editable)
    }
}

@Composable
private fun ShortSuggestions(names: List<String>, onPick: (String) -> Unit) {
    val c = Falcon.colors
    // Scrolls sideways so a long list of names stays on one row instead of being squeezed.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .testTag("botapp.suggestions"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.botapp_suggestions, ""), style = FalconType.footnote,
            color = c.textSecondary)
        names.forEach { name ->
            Text(
                name,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(c.surfaceSecondary)
                    .clickable(role = Role.Button) { onPick(name) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = FalconType.footnote,
                color = c.chatsGoldText,
            )
        }
    }
}

@Composable
private fun BotAppAddressFields(
    form: BotAppForm,
    editable: Boolean,
    error: (String) -> String?,
    clear: (String) -> Unit,
) {
    // Each field writes its value into the form and clears its own error on every keystroke. The
    // key passed to error() and clear() must be the same string ("appUrl", not "url"), or a fixed
    // value would keep showing its old error.
    FieldGroup(stringResource(R.string.botapp_f_url), null, error("appUrl")) {
        SettingsField(form.url, { form.url = it; clear("appUrl") }, "https://",
            Modifier.testTag("botapp.field.url"), keyboard = KeyboardType.Uri,
            imeAction = ImeAction.Next, enabled = editable)
    }
    FieldGroup(stringResource(R.string.botapp_f_privacy), null, error("privacyPolicyUrl")) {
        SettingsField(form.privacy, { form.privacy = it; clear("privacyPolicyUrl") }, "https://",
            Modifier.testTag("botapp.field.privacy"), keyboard = KeyboardType.Uri,
            imeAction = ImeAction.Next, enabled = editable)
    }
    // Hosts are multi-line, up to 5 lines. This is the only field here with a hint.
    FieldGroup(stringResource(R.string.botapp_f_hosts),
        stringResource(R.string.botapp_hosts_hint), error("allowedHosts")) {
        SettingsField(form.hosts, { form.hosts = it; clear("allowedHosts") }, "cdn.example.com",
            Modifier.testTag("botapp.field.hosts"),
            singleLine = false, maxLines = 5, keyboard = KeyboardType.Uri, enabled = editable)
    }
}

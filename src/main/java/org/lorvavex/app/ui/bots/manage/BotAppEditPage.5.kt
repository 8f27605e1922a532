package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppLimits
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup

/** Settings group that shows the error instead of the hint and scrolls itself into view when an error appears. */
@Composable
private fun FieldGroup(
    header: String,
    hint: String,
    error: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The effect is keyed on the error text, so it scrolls only when the error changes; the same
    // message shown twice in a row does not scroll again.
    val bring = remember { BringIntoViewRequester() }
    LaunchedEffect(error) { if (error != null) bring.bringIntoView() }
    SettingsGroup(
        modifier = Modifier.bringIntoViewRequester(bring),
        label = header,
        footer = error ?: hint,
        footerColor = if (error != null) Falcon.colors.danger else Falcon.colors.textSecondary,
        content = content,
    )
}

/** Code points of the trimmed text, not UTF-16 units. */
private fun String.runeCount(): Int {
    // Surrounding whitespace is not counted, and "a😀" counts as 2 although its length is 3.
    val trimmed = trim()
    return trimmed.codePointCount(0, trimmed.length)
}

/**
 * Name, short name and description fields; every edit clears that field's error so the hint comes
 * back.
 */
@Composable
private fun BotAppTextFields(
    form: BotAppForm,
    card: BotCard,
    app: OwnerApp?,
    limits: OwnerAppLimits,
    editable: Boolean,
    suggestions: List<String>,
    errorOf: (String) -> String?,
    clear: (String) -> Unit,
) {
    val nameLabel = stringResource(R.string.botapp_f_name)
    // The footer shows "used / max" until a "name" error replaces it.
    FieldGroup(
        nameLabel, "${form.name.runeCount()} / ${limits.appNameMax}", errorOf("name"),
    ) {
        SettingsField(
            value = form.name,
            onValueChange = remember(form, clear) { { value: String -> form.name = value; clear("name") } },
            label = nameLabel,
            modifier = Modifier.testTag("botapp.field.name"),
            imeAction = ImeAction.Next,
            enabled = editable,
        )
    }

    val shortLabel = stringResource(R.string.botapp_f_short)
    // A short name can only be chosen while no app exists; afterwards it is shown read-only.
    if (app == null) {
        // The preview shows an ellipsis until the normalized short name is non-empty.
        val preview = "bots.example/bot/${card.username}/" +
            BotAppRules
                .normalizeShort(form.short)
                .ifEmpty { "…" }
        FieldGroup(
            shortLabel,
            stringResource(R.string.botapp_short_hint) + "\n" + preview,
            errorOf("shortName"),
        ) {
            // Input is lowercased, stripped to a–z, 0–9 and underscore, then cut to shortNameMax;
            // "My-Shop!" becomes "myshop".
            SettingsField(
                value = form.short,
                onValueChange = remember(form, limits, clear) {
                    { raw: String ->
                        form.short = raw
                            .lowercase()
                            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
                            .take(limits.shortNameMax)
                        clear("shortName")
                    }
                },
                label = "shop",
                modifier = Modifier.testTag("botapp.field.short"),
                keyboard = KeyboardType.Ascii,
                imeAction = ImeAction.Next,
                enabled = editable,
            )
        }
        // Suggestions appear only on creation and only when there are any.
        if (suggestions.isNotEmpty()) {
            ShortSuggestions(
                suggestions,
                remember(form, clear) { { picked: String -> form.short = picked; clear("shortName") } },
            )
        }
    } else {
        // No error key is passed, so this group never shows an error.
        FieldGroup(shortLabel, stringResource(R.string.botapp_short_fixed), null) {
            Text(
                app.shortName,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 13.dp)
                    .testTag("botapp.field.short.fixed"),
                style = FalconType.body,
                color = Falcon.colors.textSecondary,
            )
        }
    }

    val descriptionLabel = stringResource(R.string.botapp_f_description)
    FieldGroup(
        descriptionLabel,
        "${form.description.runeCount()} / ${limits.appDescriptionMax}",
        errorOf("description"),
    ) {
        SettingsField(
            value = form.description,
            onValueChange = remember(form, clear) { { value: String -> form.description = value; clear("description") } },
            label = descriptionLabel,
            modifier = Modifier.testTag("botapp.field.description"),
            singleLine = false,
            minLines = 3,
            maxLines = 6,
            enabled = editable,
        )
    }
}

/*
 * Draws a borderless text input as a settings row, single-line or multi-line. It has an optional
 * prefix, a placeholder drawn beneath the input while it is empty, and an optional hairline. All
 * text state lives with the caller. Each keystroke goes to onValueChange and appears only once
 * value comes back changed.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/**
 * A text field sitting as a row inside a [SettingsGroup]. Stateless: the caller owns [value].
 * [prefix] is fixed text before the input, such as "@"; [secret] masks what is typed;
 * [showDivider] draws the hairline under the row.
 */
@Composable
fun SettingsField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else maxOf(minLines, 4),
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    enabled: Boolean = true,
    prefix: String? = null,
    secret: Boolean = false,
    showDivider: Boolean = true,
) {
    val c = Falcon.colors
    CapFontScale(1.94f) {
        Column(modifier.fillMaxWidth()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The prefix sits outside the input, so it is never part of value and can't be
                // deleted.
                if (prefix != null) Text(prefix, color = c.textTertiary, style = FalconType.body)
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The Box stacks the placeholder under the input at TopStart, lined up with
                    // the first line. It goes away as soon as value is non-empty.
                    if (value.isEmpty()) Text(placeholder, color = c.textTertiary, style = FalconType.body)
                    // A disabled field keeps its text but draws it in the tertiary colour.
                    // maxLines defaults to 1 for a single line, otherwise to the larger of
                    // minLines and 4, so minLines 6 gives 6. secret only masks what is drawn;
                    // value keeps the typed text.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        textStyle = FalconType.body.copy(color = if (enabled) c.textPrimary else c.textTertiary),
                        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
                        singleLine = singleLine,
                        minLines = minLines,
                        maxLines = maxLines,
                        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                        cursorBrush = SolidColor(c.accent),
                    )
                }
            }
            if (showDivider) {
                // The 16dp inset lines the hairline up with the row's horizontal padding.
                Box(Modifier.fillMaxWidth().padding(start = 16.dp).height(0.5.dp).background(c.border))
            }
        }
    }
}

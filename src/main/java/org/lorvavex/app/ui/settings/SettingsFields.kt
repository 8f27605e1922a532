/*
 * Renders one settings text input as a padded row, with an optional hairline divider underneath.
 * The caller owns the text: value is shown as given and every edit goes back through
 * onValueChange, so the field only changes when the caller passes the new string back in. The
 * placeholder is drawn in one of two places. Without a prefix it sits in the outer Box beneath the
 * field. With a prefix it sits inside the decoration box, next to the prefix. All colours are read
 * once from Falcon.colors at the start of the call.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon

/**
 * maxLines defaults from singleLine, because Kotlin evaluates default arguments in order. Passing
 * singleLine = false alone therefore gives maxLines 4, while the default singleLine = true gives
 * 1. An explicit maxLines overrides both.
 */
@Composable
fun SettingsField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    maxLines: Int = if (singleLine) 1 else 4,
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    password: Boolean = false,
    prefix: String? = null,
    enabled: Boolean = true,
    showDivider: Boolean = true,
) {
    val colors = Falcon.colors
    // Lettergrootte-schaal begrensd op 194%; het veld zelf is minimaal 48dp hoog.
    CapFontScale(1.94f) {
        Column(modifier = modifier.fillMaxWidth()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 48.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shares the field's Box and uses the same 17sp/22sp metrics, so
                // it sits where the first typed line will appear. With a prefix it is drawn after
                // the prefix instead. It disappears as soon as value is non-empty.
                if (value.isEmpty() && prefix == null) {
                    // This Text is emitted before BasicTextField in the same Box, so the field
                    // draws on top of it. The placeholder stays visible only because the empty
                    // field paints nothing over it.
                    Text(
                        text = placeholder,
                        color = colors.textTertiary,
                        style = TextStyle(fontSize = 17.sp, lineHeight = 22.sp),
                    )
                }
                // A disabled field draws its text in textTertiary, the same colour used for the
                // placeholder and prefix. Disabled content therefore looks like hint text.
                val textStyle = TextStyle(
                    color = if (enabled) colors.textPrimary else colors.textTertiary,
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                )
                // The password transformation only changes what is displayed. onValueChange still
                // receives the unmasked characters.
                val transformation: VisualTransformation =
                    if (password) PasswordVisualTransformation() else VisualTransformation.None

                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                    textStyle = textStyle,
                    keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = imeAction),
                    singleLine = singleLine,
                    maxLines = maxLines,
                    visualTransformation = transformation,
                    cursorBrush = SolidColor(colors.accent),
                    decorationBox = { innerTextField ->
                        if (prefix != null) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = prefix,
                                    color = colors.textTertiary,
                                    style = TextStyle(fontSize = 17.sp, lineHeight = 22.sp),
                                )
                                // weight(1f) gives the typed text all the width left after the
                                // prefix. The placeholder and innerTextField are stacked at
                                // TopStart in this Box, so the hint starts exactly where typing
                                // begins.
                                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                                    if (value.isEmpty()) {
                                        Text(
                                            text = placeholder,
                                            color = colors.textTertiary,
                                            style = TextStyle(fontSize = 17.sp, lineHeight = 22.sp),
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        } else innerTextField()
                    },
                )
            }
            // The divider starts 16dp in, matching the Box's horizontal padding, so it lines up
            // with the text start rather than the screen edge. It is 0.5dp tall and spans the rest
            // of the width.
            if (showDivider) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp)
                        .height(0.5.dp)
                        .background(colors.border),
                )
            }
        }
    }
}

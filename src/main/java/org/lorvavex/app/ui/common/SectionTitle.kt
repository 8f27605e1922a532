/*
 * Renders a section heading as one full-width line of text whose casing, type style and colour
 * come from the chosen style.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/**
 * Heading above a group of rows: [SectionTitleStyle.Caps] upper-cases the text, [SectionTitleStyle.Small] is a
 * smaller caption, [SectionTitleStyle.Letter] is an alphabet letter in the accent colour.
 */
@Composable
fun SectionTitle(
    text: String,
    style: SectionTitleStyle = SectionTitleStyle.Caps,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 6.dp),
) {
    val colors = Falcon.colors
    // Plain keeps the text as given, in a medium-weight footnote. Caps upper-cases it with
    // Kotlin's locale-independent uppercase() and widens the letter spacing.
    val (shown, textStyle, color) = when (style) {
        SectionTitleStyle.Caps -> Triple(text.uppercase(), FalconType.footnote.copy(letterSpacing = 0.6.sp), colors.textSecondary)
        SectionTitleStyle.Plain -> Triple(text, FalconType.footnote.copy(fontWeight = FontWeight.Medium), colors.textSecondary)
        // Keeps CaptionMono's sizes but clears its font family.
        SectionTitleStyle.Small -> Triple(text, FalconType.CaptionMono.copy(fontFamily = null), colors.textTertiary)
        SectionTitleStyle.Letter -> Triple(text, FalconType.headline, colors.accent)
    }
    // The caller's modifier comes first, then full width and contentPadding, so the default
    // padding sets the text 20dp in from each side.
    Text(text = shown, style = textStyle, color = color, modifier = modifier.fillMaxWidth().padding(contentPadding))
}

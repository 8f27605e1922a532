package org.lorvavex.app.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** The app's type scale, from large titles down to captions. Sizes and line heights in sp. */
object FalconType {
    val largeTitle: TextStyle = base(34, 41, FontWeight.Bold)
    val title1: TextStyle = base(28, 34, FontWeight.Bold)
    val title2: TextStyle = base(22, 28, FontWeight.Bold)
    val title3: TextStyle = base(20, 25, FontWeight.SemiBold)
    /** A section or sheet title. */
    val title: TextStyle = base(20, 25, FontWeight.SemiBold)
    val headline: TextStyle = base(17, 22, FontWeight.SemiBold)
    val body: TextStyle = base(17, 22)
    val callout: TextStyle = base(16, 21)
    val subheadline: TextStyle = base(15, 20)
    /** A smaller subheadline, for secondary actions in rows. */
    val SubheadSmall: TextStyle = base(14, 19)
    val footnote: TextStyle = base(13, 18)
    val caption1: TextStyle = base(12, 16)
    val caption2: TextStyle = base(11, 13)
    /** Caption in a monospaced face, for versions and codes. */
    val CaptionMono: TextStyle = base(12, 16).copy(fontFamily = FontFamily.Monospace)
    /** A short verdict line under a claim or list. */
    val claimVerdict: TextStyle = base(13, 18, FontWeight.Medium)
    /** The initials drawn in a small avatar. */
    val avatarGlyph: TextStyle = base(13, 16, FontWeight.SemiBold)

    /** [style] with another [weight]. */
    fun clone(style: TextStyle, weight: FontWeight = style.fontWeight ?: FontWeight.Normal): TextStyle =
        style.copy(fontWeight = weight)
}

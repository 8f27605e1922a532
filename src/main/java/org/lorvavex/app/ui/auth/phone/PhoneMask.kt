/*
 * Shows the typed digits as PhoneNumbers.format lays them out for one country, while the field's
 * stored text stays unformatted. filter records where each typed character lands in the formatted
 * string and answers both cursor directions from that table. Instances compare by country, so
 * Compose can tell when a new mask must be applied.
 */
package org.lorvavex.app.ui.auth.phone

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import org.lorvavex.app.data.PhoneCountry
import org.lorvavex.app.data.PhoneNumbers

/**
 * Live formatting driven by [PhoneNumbers.format], with a digit↔glyph cursor mapping
 * between the typed digits and the formatted text.
 */
internal class PhoneMask(private val country: PhoneCountry) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val original = text.text
        val formatted = PhoneNumbers.format(country, original)

        // For each original (digit) index, the formatted index of that same digit.
        val origToFormatted = IntArray(original.length)
        var fi = 0
        for (oi in original.indices) {
            // Greedy scan: original "5551" against "(555) 1" gives 1, 2, 3, 6. A character missing
            // from formatted leaves its entry at 0.
            while (fi < formatted.length && formatted[fi] != original[oi]) fi++
            if (fi < formatted.length) origToFormatted[oi] = fi
            fi++
        }

        val mapping = object : OffsetMapping {
            // An original cursor after the k-th digit goes just after that digit, so offset 4
            // above maps to 7.
            override fun originalToTransformed(offset: Int): Int = when {
                offset <= 0 -> 0
                offset > original.length -> formatted.length
                else -> (origToFormatted[offset - 1] + 1).coerceAtMost(formatted.length)
            }

            // Counts the digits placed before the formatted offset, so offset 5 in "(555) 1" gives
            // 3.
            override fun transformedToOriginal(offset: Int): Int {
                val p = offset.coerceAtMost(formatted.length)
                var count = 0
                for (i in origToFormatted) if (i < p) count++
                return count.coerceAtMost(original.length)
            }
        }
        return TransformedText(AnnotatedString(formatted), mapping)
    }

    override fun equals(other: Any?): Boolean = other is PhoneMask && other.country == country

    override fun hashCode(): Int = country.hashCode()
}

/*
 * Adds one clickable row per country to a lazy list, showing its flag, localized name and dial
 * code, with the row equal to current drawn in the accent color. Tapping a row hands that country
 * to onPick, and each row gets a test tag built from its iso code and a thin divider below it.
 */
package org.lorvavex.app.ui.auth.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.data.PhoneCountry
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.FalconType
import java.util.Locale

/** One row per country in the picker; the current country is highlighted. */
internal fun LazyListScope.countryItems(
    countries: List<PhoneCountry>,
    current: PhoneCountry,
    onPick: (PhoneCountry) -> Unit,
    colors: FalconColors,
    locale: Locale,
) {
    // No key is passed, so rows are identified by their position in countries.
    items(countries) { country ->
        Row(
            Modifier.fillMaxWidth().clickable { onPick(country) }.padding(horizontal = 20.dp, vertical = 13.dp).testTag("phone.countries.${country.iso}"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(country.flag, fontSize = 20.sp)
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the name all the width left after the flag and dial code, and
            // maxLines keeps it to one line, so the dial code stays at the end of the row.
            Text(
                country.name(locale),
                modifier = Modifier.weight(1f),
                color = if (country == current) colors.accentLight else colors.textPrimary,
                style = FalconType.body,
                maxLines = 1,
            )
            Text(
                country.plusDial,
                color = colors.textSecondary,
                style = FalconType.body,
            )
        }
        // The divider starts 54.dp in rather than at the row edge; the row's 20.dp padding and
        // 14.dp spacer account for 34.dp of that.
        HorizontalDivider(Modifier.padding(start = 54.dp), thickness = 0.5.dp, color = colors.border)
    }
}

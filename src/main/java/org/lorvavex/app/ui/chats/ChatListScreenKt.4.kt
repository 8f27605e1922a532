package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.FalconApp
import org.lorvavex.app.R
import org.lorvavex.app.data.PhoneFeature
import org.lorvavex.app.data.PhoneInput
import org.lorvavex.app.data.PhoneNumbers
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.LocalTabContext

/** One-time card to attach a phone number, shown while the phone-login flow is on,
 *  the account's phone isn't verified yet, and it hasn't been dismissed. Confirming opens the
 *  phone tab and marks the card seen so it won't resurface. */
@Composable
private fun PhoneLoginCard() {
    val context = LocalContext.current
    val tab = LocalTabContext.current
    // Without a FalconApp application context there is no container, so the card renders nothing.
    val container = remember(context) { (context.applicationContext as? FalconApp)?.container }
    if (container == null) return
    val state by PhoneFeature.state.collectAsState()
    val me by container.me.collectAsState()
    // Local flag so confirming or dismissing hides the card immediately.
    var shown by remember { mutableStateOf(PhoneFeature.cardShown(context)) }
    // Copied to a local so the null check below can smart-cast, which a delegated property cannot.
    val user = me
    val eligible = state == PhoneFeature.State.On && !shown && user != null &&
        user.phoneVerifiedAt.isNullOrBlank()
    if (!eligible) return
    // The smart cast doesn't carry through eligible, hence the safe calls. Only the digits are
    // matched by dial code, and a blank or unmatched number leaves this null, so the generic text
    // is shown.
    val phone = user?.phone?.takeIf { it.isNotBlank() }?.let {
        PhoneNumbers.byDial(it.filter(Char::isDigit))?.let { found -> PhoneNumbers.masked(PhoneInput(found.first, found.second)) }
    }
    Box(modifier = Modifier.padding(top = 4.dp, bottom = 8.dp)) {
        org.lorvavex.app.ui.settings.ReminderCard(
            icon = Icons.Filled.Phone,
            title = stringResource(R.string.phone1_card_title),
            text = if (phone != null) stringResource(R.string.phone1_card_text_known, phone)
            else stringResource(R.string.phone1_card_text),
            confirmLabel = stringResource(R.string.phone1_card_confirm),
            onConfirm = remember(context, tab) {
                {
                    // Persisting first keeps the card hidden in later sessions. Flipping the local
                    // flag then hides it in this composition before the tab changes.
                    PhoneFeature.markCardShown(context)
                    shown = true
                    tab.push("phone")
                }
            },
            modifier = Modifier.testTag("chats.phoneCard"),
            iconTint = Falcon.colors.accent,
            dismissLabel = stringResource(R.string.action_not_now),
            onDismiss = remember(context) { { PhoneFeature.markCardShown(context); shown = true } },
        )
    }
}

/** True when the whole list fits on screen and the last row reaches into the FAB's zone. */
fun fabCoversLastRow(
    firstVisible: Int,
    lastVisible: Int,
    total: Int,
    lastBottom: Int,
    viewportEnd: Int,
    fabZone: Int,
): Boolean = total > 0 && firstVisible == 0 && lastVisible == total - 1 && lastBottom > viewportEnd - fabZone

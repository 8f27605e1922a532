/*
 * Shows the user's own QR code or a scanner inside the contacts tab, switched by local state, and
 * routes each scanned link to the matching action. The user is refreshed once on entry, and their
 * name fields feed the QR sheet. A scanned person link is resolved by a user search in a
 * coroutine. A failed search, no exact match or a login code sets an error that an alert shows
 * until it is dismissed. Channel and sticker links open through their helpers and then close the
 * overlay.
 */
package org.lorvavex.app.ui.contacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PublicNameLinks
import org.lorvavex.app.data.StickerLinks
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.qr.MyQRCodeSheet
import org.lorvavex.app.ui.qr.QRScannerSheet
import org.lorvavex.app.ui.qr.ScannedLink

/**
 * Contacts' "My QR code" / scanner overlay.
 */
@Composable
fun ContactsQrSheets(
    app: AppContainer,
    onClose: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onInvite: (String) -> Unit,
) {
    val context = LocalContext.current
    // Searches launched here are tied to the composition, so they are cancelled if the overlay
    // leaves it.
    val scope = rememberCoroutineScope()
    val me by app.me.collectAsState()

    var showScanner by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // With the Unit key the refresh runs once when the overlay enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { app.refreshMe() }

    // The scanner replaces the QR sheet rather than stacking over it. Closing the scanner closes
    // the whole overlay, not just the scanner.
    if (showScanner) {
        QRScannerSheet(
            onLink = { link ->
                showScanner = false
                scope.launch {
                    when (link) {
                        is ScannedLink.Person -> {
                            // Only an exact (case-insensitive) username match opens a profile.
                            val result = runCatching { app.api.searchUsers(link.username) }
                            // A failed search yields null here, so it falls into the error branch.
                            // For example, scanning "Ann" matches a user "ann" but not "anna".
                            val first = result.getOrNull()
                                ?.firstOrNull { it.username.equals(link.username, ignoreCase = true) }
                            if (first != null) {
                                onOpenProfile(first.id)
                            } else {
                                // This tells a failed call, explained with the search-failed text
                                // as fallback, apart from a search that succeeded without an exact
                                // match.
                                val searchError = result.exceptionOrNull()
                                error = if (searchError != null) {
                                    searchError.explain(context.getString(R.string.contacts_search_failed))
                                } else {
                                    context.getString(R.string.contacts_person_not_found)
                                }
                            }
                        }
                        is ScannedLink.Invite -> onInvite(link.code)
                        is ScannedLink.Channel -> {
                            PublicNameLinks.open(link.name)
                            onClose()
                        }
                        is ScannedLink.StickerSet -> {
                            StickerLinks.open(link.slug)
                            onClose()
                        }
                        is ScannedLink.QrLogin -> error = context.getString(R.string.contacts_qr_login_elsewhere)
                    }
                }
            },
            onClose = {
                showScanner = false
                onClose()
            },
        )
    } else {
        MyQRCodeSheet(
            username = me?.username.orEmpty(),
            displayName = me?.displayName.orEmpty(),
            onScan = { showScanner = true },
            onClose = onClose,
        )
    }

    // The alert sits over whichever sheet is showing. Dismissing it clears the error and leaves
    // that sheet in place.
    error?.let {
        FalconAlert(title = stringResource(R.string.error_title), message = it, onDismiss = { error = null })
    }
}

package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PublicNameLinks
import org.lorvavex.app.data.StickerLinks
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.TabContext
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.qr.ScannedLink

// Resolve a scanned link by its type: a person opens their chat, or their profile
// when the chat can't be opened. A group code goes to the invite handler; a channel
// or sticker link opens in its view; a sign-in code shows the sign-in prompt.
suspend fun handleScannedLink(
    scanned: ScannedLink,
    context: Context,
    onInvite: (String) -> Unit,
    app: AppContainer,
    tab: TabContext,
    qrLogin: MutableState<QrLoginRequest?>,
) {
    when (scanned) {
        // Someone's profile QR carries their username — look it up and take the
        // exact (case-insensitive) match.
        is ScannedLink.Person -> {
            // Shown before the search starts, so the user sees feedback while the request runs.
            Notices.show(context.getString(R.string.scanner_looking_for, scanned.username))
            val result = app.runCatching { api.searchUsers(scanned.username) }
            val match = result.getOrNull()
                ?.find { it.username.equals(scanned.username, ignoreCase = true) }
            // No match covers two cases. Either the search itself failed and its error is shown,
            // or no returned username matched exactly.
            if (match == null) {
                // The result is a failure here, so exceptionOrNull is never null and the !! cannot
                // throw.
                if (result.isFailure) {
                    Notices.show(
                        result.exceptionOrNull()!!
                            .explain(context.getString(R.string.common_failed_check_connection))
                    )
                    return
                }
                Notices.show(context.getString(R.string.scanner_no_such_user))
                return
            }
            // If the chat can be opened, go straight in; otherwise show their profile.
            app.runCatching { api.personalChat(match.id) }
                .onSuccess { tab.openChat(it.id) }
                .onFailure { tab.openProfile(match.id) }
        }

        is ScannedLink.Invite -> onInvite(scanned.code)

        is ScannedLink.Channel -> PublicNameLinks.open(scanned.name)

        is ScannedLink.StickerSet -> StickerLinks.open(scanned.slug)

        // A desktop sign-in code. Check it's still valid, then show the sign-in prompt.
        is ScannedLink.QrLogin -> app.runCatching { api.qrInfo(scanned.id) }
            .onSuccess {
                // A missing or blank device name falls back to the generic label, so the prompt
                // always names something.
                qrLogin.value = QrLoginRequest(
                    scanned.id,
                    it.device?.takeIf { d -> d.isNotBlank() } ?: context.getString(R.string.devices_unknown),
                )
            }
            .onFailure {
                if (it is CancellationException) throw it
                Notices.show(it.explain(context.getString(R.string.qr_login_expired)))
            }
    }
}

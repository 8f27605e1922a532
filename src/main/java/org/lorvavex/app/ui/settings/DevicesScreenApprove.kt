package org.lorvavex.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.QrInfo
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.qr.ScannedLink

/**
 * Looks up a scanned QR login and puts its id and details into [approving] for confirmation.
 * On failure it shows the reason.
 */
private suspend fun devicesScreenApprove(app: AppContainer, scanned: ScannedLink, approving: MutableState<Pair<String, QrInfo>?>, failedText: String) {
    // The cast runs inside runCatching, so a link that is not a QR login is shown as a failure
    // instead of throwing.
    val result = runCatching { app.api.qrInfo((scanned as ScannedLink.QrLogin).id) }
    if (result.isSuccess) approving.value = (scanned as ScannedLink.QrLogin).id to result.getOrThrow()
    val e = result.exceptionOrNull()
    if (e is CancellationException) throw e
    if (e != null) Notices.show(e.explain(failedText))
}

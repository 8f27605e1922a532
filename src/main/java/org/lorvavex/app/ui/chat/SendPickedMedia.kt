package org.lorvavex.app.ui.chat

import android.content.Context
import android.net.Uri

/** Prepares the picked media as attachments and sends them through the view model. */
private suspend fun sendPickedMedia(model: ChatViewModel, context: Context, uris: List<Uri>) {
    val prepared = prepareAttachments(context, uris)
    // All picked media is prepared first, then sent as one batch.
    model.sendAttachments(prepared)
}

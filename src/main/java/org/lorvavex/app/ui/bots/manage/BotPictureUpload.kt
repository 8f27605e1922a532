package org.lorvavex.app.ui.bots.manage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.uploadBotPicture
import org.lorvavex.app.media.MediaPrep
import org.lorvavex.app.ui.common.Notices

internal suspend fun uploadPickedPicture(
    context: Context,
    uri: Uri,
    onUpdate: (BotCard) -> Unit,
    app: AppContainer,
    card: BotCard,
    pictureBusy: MutableState<Boolean>,
) {
    val file = MediaPrep.preparePhoto(context, uri)
    // No prepared file means no upload, so notify and release the busy flag here.
    if (file == null) {
        Notices.show(context.getString(R.string.mybots_picture_failed))
        pictureBusy.value = false
        return
    }
    // Upload errors are caught so the temp file cleanup below still runs, and the refusal text is
    // shown instead.
    runCatching { app.api.uploadBotPicture(card.id, file) }
        .onSuccess { onUpdate(it) }
        .onFailure { Notices.show(botRefusalText(context, it)) }
    // The prepared temp file is removed whatever the upload result was.
    runCatching { file.delete() }
    pictureBusy.value = false
}

/** The picked image [uri] as a square JPEG (its centre cut out) in the cache, ready to upload as
 * the bot's picture; throws when the image can't be read. */
internal suspend fun pickCroppedBotPicture(context: Context, uri: Uri): File = withContext(Dispatchers.IO) {
    val photo = MediaPrep.preparePhoto(context, uri) ?: error("The picked image can't be read")
    val bitmap = BitmapFactory.decodeFile(photo.path) ?: error("The picked image can't be decoded")
    val side = minOf(bitmap.width, bitmap.height)
    val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
    photo.outputStream().use { square.compress(Bitmap.CompressFormat.JPEG, MediaPrep.PHOTO_QUALITY, it) }
    photo
}

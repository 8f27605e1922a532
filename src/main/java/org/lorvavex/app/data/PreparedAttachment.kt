/*
 * Bundles a local file ready for sending with its filename, MIME type, type string, optional
 * duration, width, height, poster file, temporary flag and sending label, which defaults to a
 * localized string.
 */
package org.lorvavex.app.data

import java.io.File
import org.lorvavex.app.R

data class PreparedAttachment(
    val file: File,
    val filename: String,
    val mimeType: String,
    val type: String,
    val duration: Double? = null,
    val temporary: Boolean = false,
    val sendingLabel: String = text(R.string.data_sending, "\u041e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u044e"),
    val width: Int? = null,
    val height: Int? = null,
    val poster: File? = null,
)

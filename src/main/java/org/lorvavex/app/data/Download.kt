/*
 * Download states: fractional progress, a finished file, or a failure reason.
 */
package org.lorvavex.app.data

import java.io.File

sealed interface Download {
    data class Progress(val fraction: Float) : Download
    data class Done(val file: File) : Download
    data class Failed(val reason: String) : Download
}

/*
 * An IOException that also carries a string code and an integer status.
 */
package org.lorvavex.app.data

import java.io.IOException

class MiniAppException(
    val code: String,
    val status: Int,
    message: String,
) : IOException(message)

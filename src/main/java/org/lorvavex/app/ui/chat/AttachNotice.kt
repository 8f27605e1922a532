package org.lorvavex.app.ui.chat

import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * A notice about an attachment: a [template] filled with [args], plus the
 * [reason] behind it.
 */
class AttachNotice(
    @PluralsRes val template: Int,
    val args: List<Any>,
    @StringRes val reason: Int,
)

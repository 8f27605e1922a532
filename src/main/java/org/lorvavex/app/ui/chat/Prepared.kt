/*
 * Result of preparing an attachment: Ready with it, or Refused with a Refusal.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.data.PreparedAttachment

sealed interface Prepared {
    data class Ready(val attachment: PreparedAttachment) : Prepared

    data class Refused(val reason: Refusal) : Prepared
}

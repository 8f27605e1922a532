/*
 * Shows a notice with the chprev_comment_hint text, resolved from the given context each time it
 * is invoked.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import org.lorvavex.app.R
import org.lorvavex.app.ui.common.Notices

private class NoticeHint(
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        Notices.show(context.getString(R.string.chprev_comment_hint))
    }
}

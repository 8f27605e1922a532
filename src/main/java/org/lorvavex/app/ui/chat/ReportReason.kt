/*
 * Defines a fixed set of report reasons, each pairing a lowercase string code with a string
 * resource used as its displayed title.
 */
package org.lorvavex.app.ui.chat

import androidx.annotation.StringRes
import org.lorvavex.app.R

enum class ReportReason(val code: String, @StringRes val title: Int) {
    Spam("spam", R.string.report_spam),
    Abuse("abuse", R.string.report_abuse),
    Violence("violence", R.string.report_violence),
    Child("child", R.string.report_child),
    Illegal("illegal", R.string.report_illegal),
    Other("other", R.string.report_other),
}

/*
 * Lists the four destructive profile actions that each wait for a confirmation before running.
 */
package org.lorvavex.app.ui.profile

/** A destructive action awaiting confirmation. */
sealed interface ProfileConfirm {
    data object Block : ProfileConfirm
    data object Clear : ProfileConfirm
    data object AutoDelete : ProfileConfirm
    data object DeleteChat : ProfileConfirm
}

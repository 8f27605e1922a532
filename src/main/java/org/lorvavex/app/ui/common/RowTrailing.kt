package org.lorvavex.app.ui.common

import androidx.compose.runtime.Composable

/** What sits at the end of a row. */
sealed interface RowTrailing {
    /** A trailing chevron. */
    data object Chevron : RowTrailing

    /** A busy indicator. */
    data object Busy : RowTrailing

    /** Nothing at the end. */
    data object None : RowTrailing

    /** Arbitrary trailing content. */
    data class Custom(val content: @Composable () -> Unit) : RowTrailing
}

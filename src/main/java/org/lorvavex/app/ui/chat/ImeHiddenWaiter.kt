package org.lorvavex.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Suspends until the keyboard is fully hidden, then returns true. */
internal class ImeHiddenWaiter(
    private val imeNow: State<Int>,
    private val imeShownNow: State<Boolean>,
) {
    /**
     * Both checks must hold, and it returns at once if already hidden. It never returns false.
     */
    suspend operator fun invoke(): Boolean =
        snapshotFlow { imeNow.value == 0 && !imeShownNow.value }.first { it }

}

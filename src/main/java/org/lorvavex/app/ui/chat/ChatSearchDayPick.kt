/*
 * Stores a newly chosen picker day in state and closes the day dialog.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.material3.DatePickerState
import androidx.compose.runtime.MutableState

fun syncPickedDay(
    picker: DatePickerState,
    wasPicked: Long?,
    onDay: MutableState<Long?>,
    dayOpen: MutableState<Boolean>,
) {
    // If no day is selected yet, nothing changes.
    val picked = picker.selectedDateMillis ?: return
    // A selection equal to the previous pick is ignored, so the dialog stays open until a
    // different day is chosen.
    if (wasPicked != null && picked == wasPicked) return
    onDay.value = picked
    dayOpen.value = false
}

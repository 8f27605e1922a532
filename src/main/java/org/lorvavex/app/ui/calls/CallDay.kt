/*
 * Holds one calendar date's call groups, as built by makeCallDays.
 */
package org.lorvavex.app.ui.calls

import java.time.LocalDate

data class CallDay(
    val date: LocalDate,
    val groups: List<CallGroup>,
)

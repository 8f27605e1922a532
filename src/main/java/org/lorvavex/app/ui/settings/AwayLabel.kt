package org.lorvavex.app.ui.settings

/** Coarse last-seen period: a number of months or years, or never. */
sealed interface AwayLabel {
  /**
   * Never has no count; Months and Years hold the length.
   */
  data object Never                     : AwayLabel
  data class Months(val count: Int)     : AwayLabel
  data class Years(val count: Int)      : AwayLabel
}

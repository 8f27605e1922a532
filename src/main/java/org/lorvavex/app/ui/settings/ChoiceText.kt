package org.lorvavex.app.ui.settings

import androidx.annotation.StringRes

/** Title, description and tag shown for one call connection choice. */
internal class ChoiceText(
  val choice: CallConnectionChoice,
  @StringRes val title: Int,
  @StringRes val description: Int,
  val tag: String,
)

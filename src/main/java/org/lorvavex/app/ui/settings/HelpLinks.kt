package org.lorvavex.app.ui.settings

/** Where the help links point. */
object HelpLinks {
  /** The support inbox shown to the user and offered to a mail app as the recipient. */
  const val SUPPORT_EMAIL = "support@help.example"

  /** The same inbox as a `mailto:` address, ready to hand to a mail app. */
  const val SUPPORT_MAILTO = "mailto:$SUPPORT_EMAIL"

  /** Terms of Service. */
  const val TERMS_URL = "https://help.example/terms"

  /** Privacy Policy. */
  const val PRIVACY_URL = "https://help.example/privacy"
}

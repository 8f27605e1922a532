package org.lorvavex.app.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import org.lorvavex.app.R
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow

/**
 * The Help group of Settings: the support inbox, the Terms of Service and the Privacy Policy.
 *
 * **Support** opens the mail app addressed to the support inbox; when no mail app is installed the
 * address is copied to the clipboard instead and a dialog confirms it, so the user always has the
 * address on hand.
 *
 * **Terms of Service** and **Privacy Policy** open the matching page in the user's own browser.
 * When no browser can open the link it is copied to the clipboard with the same confirming dialog.
 */
@Composable
internal fun HelpSettingsGroup() {
  val context = LocalContext.current
  val haptics = rememberHaptics()
  // Holds the confirming dialog body; null means no dialog. Any of the three rows can set it, and
  // that shows the alert below.
  val copied = remember { mutableStateOf<String?>(null) }

  // The footer always shows the support address, even when a mail app opens.
  SettingsGroup(header = stringResource(R.string.settings_section_help), footer = stringResource(R.string.settings_help_footer, HelpLinks.SUPPORT_EMAIL)) {
    SettingsRow(title = stringResource(R.string.settings_help_support), icon = Icons.Outlined.Email, tint = SettingsTint.account, modifier = Modifier.testTag("settings.support"), onClick = {
      FalconHaptics.tap(haptics)
      val sent =
        openHelpIntent(
          context,
          Intent(Intent.ACTION_SENDTO, Uri.parse(HelpLinks.SUPPORT_MAILTO)),
        )
      if (!sent) {
        // Copy before setting the dialog text, so the dialog never appears ahead of the clipboard
        // write.
        copyHelpAddress(context, HelpLinks.SUPPORT_EMAIL)
        copied.value = context.getString(R.string.settings_help_no_mail, HelpLinks.SUPPORT_EMAIL)
      }
    }, trailing = RowTrailing.None)

    SettingsRow(title = stringResource(R.string.settings_help_terms), icon = Icons.Outlined.Description, tint = SettingsTint.account, modifier = Modifier.testTag("settings.terms"), onClick = { openTerms(haptics, context, copied) }, trailing = RowTrailing.None)

    SettingsRow(title = stringResource(R.string.settings_help_privacy_policy), icon = Icons.Outlined.PrivacyTip, tint = SettingsTint.account, modifier = Modifier.testTag("settings.privacyPolicy"), onClick = { openPrivacy(haptics, context, copied) }, showDivider = false, trailing = RowTrailing.None)
  }

  val message = copied.value
  if (message != null) {
    // Dismissing resets the state to null, which drops the alert on the next composition.
    FalconAlert(title = stringResource(R.string.settings_help_copied_title), onDismiss = { copied.value = null }, message = message)
  }
}

/**
 * Opens the Terms of Service page in the user's browser, copying the address and confirming when
 * no browser can open it.
 */
private fun openTerms(haptics: HapticFeedback, context: Context, copied: MutableState<String?>) {
  // The tap plays before the page opens, so the user feels it whether or not a browser takes the
  // link.
  FalconHaptics.tap(haptics)
  openHelpPage(context, HelpLinks.TERMS_URL) { copied.value = it }
}

/** Opens the Privacy Policy page in the user's browser, copying the address when none can open. */
private fun openPrivacy(haptics: HapticFeedback, context: Context, copied: MutableState<String?>) {
  FalconHaptics.tap(haptics)
  openHelpPage(context, HelpLinks.PRIVACY_URL) { copied.value = it }
}

/**
 * Opens [url] in the user's browser. When no browser can open it the address is copied to the
 * clipboard instead and [onCopied] reports the confirming dialog body, so the user always reaches
 * the policy or the terms.
 */
private fun openHelpPage(context: Context, url: String, onCopied: (String) -> Unit) {
  // startActivity runs inside runCatching, so any exception it throws, not only a missing handler,
  // reads as not opened. CATEGORY_BROWSABLE restricts handlers to those that accept links.
  val opened =
    openHelpIntent(
      context,
      Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
    )
  // Only the failure path copies and reports; a successful open leaves copied untouched.
  if (!opened) {
    copyHelpAddress(context, url)
    onCopied(context.getString(R.string.settings_help_no_browser, url))
  }
}

/** Starts [intent] from a non-activity context, reporting whether a handler took it. */
private fun openHelpIntent(context: Context, intent: Intent): Boolean =
  runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess

/** Copies [text] (an email address or a web link) to the clipboard when nothing can open it. */
private fun copyHelpAddress(context: Context, text: String) {
  // With no clipboard service the copy is skipped silently.
  val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
  // "Example App" is only the clip label; the pasted content is text.
  clipboard.setPrimaryClip(ClipData.newPlainText("Example App", text))
}

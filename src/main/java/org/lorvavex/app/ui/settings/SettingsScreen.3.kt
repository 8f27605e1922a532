package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.SwitchAccount
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.TabContext

/**
 * Adds the settings sections to the settings lazy list: reminders, link, account,
 * limited note, privacy, appearance, bots, calls, data, accounts, what's new, help and exit.
 */
internal fun addSettingsItems(
  supportEmail: String?,
  supportPhone: String?,
  blockedNote: String?,
  user: User,
  scope: ColumnScope,
  phoneReminderDismissed: MutableState<Boolean>,
  push: TabContext,
  context: Context,
  notificationsReminderDismissed: MutableState<Boolean>,
  launchPostNotifications: ManagedActivityResultLauncher<*, *>,
  scope1: CoroutineScope,
  clipboard: Clipboard,
  haptics: HapticFeedback,
  emailCopied: MutableState<Boolean>,
  phoneCopied: MutableState<Boolean>,
  onLogout: () -> Unit,
  onDeleteAccount: () -> Unit,
  showLogout: MutableState<Boolean>,
  showDeleteAccount: MutableState<Boolean>,
  emailExpanded: MutableState<Boolean>,
  onIdentityClick: () -> Unit,
  showAdvanced: Boolean,
  onPrivacyPolicyClick: () -> Unit,
  colors: FalconColors,
  container: AppContainer,
  showPrivacySheet: MutableState<Boolean>,
  accountEdit: State<Boolean>,
  privacy: MutableState<Boolean>,
  accountName: State<Boolean>,
  accountBio: MutableState<Boolean>,
  onThemeChange: () -> Unit,
  theme: State<Boolean>,
  fonts: MutableState<Boolean>,
  bots: State<Boolean>,
  calls: State<Boolean>,
  energy: EnergySettings,
  onEnergySettingsClick: () -> Unit,
  energyPercent: MutableLongState,
  showWhatsNew: MutableState<Boolean>,
  onExit: () -> Unit,
  showExit: MutableState<Boolean>,
  lazy: LazyListScope,
) {
  // Items appear in the order they are added here. Compose rejects duplicate keys in one list, so
  // each key must be unique. Stable keys also keep each item's state when the optional sections
  // below appear or disappear.
  lazy.item(key = "phoneReminder") {
    PhoneNumberReminderCard(
      user,
      scope,
      phoneReminderDismissed,
      push,
      context,
    )
  }

  lazy.item(key = "notificationsReminder") {
    NotificationsReminderCard(
      scope,
      notificationsReminderDismissed,
      context,
      launchPostNotifications,
    )
  }

  lazy.item(key = "header") {
    // Each item passes its own receiver scope on as the last argument, and the group-based
    // sections pass the group's content scope the same way.
    headerItem(user, push, this)
  }

  // The link section needs both support contacts, and it is left out if either is null. The null
  // checks let both values be passed on as non-null strings.
  if (supportEmail != null && supportPhone != null) {
    lazy.item(key = "link") {
      SettingsGroup(footer = stringResource(R.string.settings_link_footer)) {
        linkFooterContent(
          supportEmail,
          scope1,
          clipboard,
          context,
          supportPhone,
          haptics,
          user,
          emailCopied,
          phoneCopied,
          this,
        )
      }
    }
  }

  lazy.item(key = "account") {
    SettingsGroup(footer = stringResource(R.string.settings_account_footer)) {
      accountContent(
        push,
        user,
        onLogout,
        onDeleteAccount,
        showLogout,
        showDeleteAccount,
        this,
      )
    }
  }

  // The limited note is shown only for a non-null blockedNote. exitContent below still receives
  // blockedNote whether it is null or not.
  if (blockedNote != null) {
    lazy.item(key = "limited") {
      Box(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
      ) { BlockedNote(blockedNote) }
    }
  }

  lazy.item(key = "privacy") {
    privacyItem(
      context,
      emailExpanded,
      onIdentityClick,
      showAdvanced,
      onPrivacyPolicyClick,
      push,
      colors,
      scope1,
      container,
      user,
      showPrivacySheet,
      accountEdit,
      privacy,
      accountName,
      accountBio,
      this,
    )
  }

  lazy.item(key = "appearance") {
    SettingsGroup(title = stringResource(R.string.settings_section_appearance)) {
      appearanceContent(push, onThemeChange, theme, fonts, this)
    }
  }

  // The bots section is added only when isBotsEnabled(bots) holds at the moment the items are
  // added. Otherwise neither the key nor the group exists in the list.
  if (isBotsEnabled(bots)) {
    lazy.item(key = "bots") {
      SettingsGroup(
        title = stringResource(R.string.mybots_section),
        footer = stringResource(R.string.mybots_settings_footer),
      ) {
        SettingsRow(
          title = stringResource(R.string.mybots_title),
          icon = Icons.Outlined.SmartToy,
          tint = SettingsTint.data,
          onClick = remember(push) { { push.push("my-bots") } },
          modifier = Modifier.testTag("settings.mybots"),
          showDivider = false,
        )
      }
    }
  }

  lazy.item(key = "calls") {
    SettingsGroup(title = stringResource(R.string.callquality_settings_section)) {
      callsContent(push, calls, this)
    }
  }

  lazy.item(key = "data") {
    SettingsGroup(
      title = stringResource(R.string.settings_section_data),
      footer = stringResource(R.string.settings_data_footer),
    ) {
      dataContent(
        energy,
        push,
        context,
        onEnergySettingsClick,
        energyPercent,
        this,
      )
    }
  }

  lazy.item(key = "accounts") {
    SettingsGroup {
      SettingsRow(
        title = stringResource(R.string.accounts_title),
        icon = Icons.Outlined.SwitchAccount,
        tint = SettingsTint.account,
        onClick = remember(push) { { push.push("accounts") } },
        modifier = Modifier.testTag("settings.accounts"),
        showDivider = false,
      )
    }
  }

  lazy.item(key = "whatsNew") {
    SettingsGroup(
      footer = stringResource(R.string.settings_whats_new_footer),
    ) {
      SettingsRow(
        title = stringResource(R.string.settings_whats_new),
        icon = Icons.Outlined.AutoAwesome,
        tint = SettingsTint.appearance,
        onClick =
          remember(haptics, scope1, container, push, context) {
            {
              openWhatsNew(
                haptics,
                scope1,
                push,
                context,
                container,
                showWhatsNew,
              )
            }
          },
        modifier = Modifier.testTag("settings.whatsNew"),
        showDivider = false,
        trailing = RowTrailing.None,
      )
    }
  }

  lazy.item(key = "help") { helpItem() }

  lazy.item(key = "exit") {
    SettingsGroup(footer = stringResource(R.string.settings_exit_footer)) {
      exitContent(
        blockedNote,
        colors,
        onExit,
        showExit,
        this,
      )
    }
  }
}

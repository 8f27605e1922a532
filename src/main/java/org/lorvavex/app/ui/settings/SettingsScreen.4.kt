package org.lorvavex.app.ui.settings

import android.content.ClipData
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.TabContext

/**
 * Строки личной ссылки: сама ссылка (тап копирует её в буфер обмена), системный share-sheet и
 * «Мой QR-код».
 */
@Composable
private fun ColumnScope.SettingsShareGroup(
    myLinkText: String,
    scope: CoroutineScope,
    clipboard: Clipboard,
    context: Context,
    link: String,
    feedback: HapticFeedback,
    me: User,
    copied: MutableState<Boolean>,
    showQr: MutableState<Boolean>,
) {
  MyLinkRow(myLinkText, copied.value) {
    scope.launch {
      // setClipEntry is a suspend call, so it runs in the launched coroutine; the label comes from
      // context.getString because stringResource can only be read during composition.
      clipboard.setClipEntry(
          ClipEntry(
              ClipData.newPlainText(context.getString(R.string.settings_my_link), link)
          )
      )
      // The copied flag and the haptic confirmation are set only after setClipEntry returns, so
      // the row never shows "copied" for a copy that threw.
      copied.value = true
      feedback.performHapticFeedback(HapticFeedbackType.Confirm)
    }
  }
  SettingsDivider()
  val shareLabel = stringResource(R.string.settings_share_link)
  SettingsRow(
      title = shareLabel,
      subtitle = null,
      trailing = RowTrailing.None,
      icon = Icons.Outlined.IosShare,
      iconBg = SettingsTint.account,
      modifier = Modifier.testTag("profile.shareLink"),
      // Системный share-sheet со ссылкой.
      onClick = { shareLink(context, me, link) },
  )
  val myQrLabel = stringResource(R.string.settings_my_code)
  // Last row of the group, so it draws no divider below itself.
  SettingsRow(
      title = myQrLabel,
      subtitle = null,
      trailing = RowTrailing.None,
      icon = Icons.Outlined.QrCode2,
      iconBg = SettingsTint.account,
      modifier = Modifier.testTag("profile.qrCode"),
      onClick = { showQr.value = true },
      showDivider = false,
  )
}

// ── Профиль ──────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.SettingsProfileGroup(
  context: TabContext,
  me: User?,
  onFriends: () -> Unit,
  onBirthdays: () -> Unit,
  requestsCount: MutableState<Int?>,
  friendsCount: MutableState<Int?>,
) {
  SettingsRow(
      title = stringResource(R.string.settings_my_profile),
      subtitle = null,
      icon = Icons.Outlined.AccountCircle,
      iconBg = SettingsTint.account,
      modifier = Modifier.testTag("settings.myProfile"),
      onClick = { context.push("edit-profile") },
  )
  // Сторис профиля показываются, только когда свои данные загружены.
  if (me != null) {
    SettingsRow(
        title = stringResource(R.string.settings_profile_stories),
        subtitle = null,
        icon = Icons.Rounded.Apps,
        iconBg = SettingsTint.account,
        modifier = Modifier.testTag("settings.profileStories"),
        onClick = { context.push("profile-stories") },
    )
  }
  // Без своих данных подписи нет; пустой номер — «не задан».
  val phoneTitle = stringResource(R.string.settings_phone)
  val phoneValue =
      me?.let {
        // ifBlank turns an empty or whitespace-only number into null, so "   " shows the not-set
        // label rather than an empty subtitle; with no own data the whole value stays null and the
        // row has no subtitle.
        it.phone?.ifBlank { null }?.prettyPhone() ?: stringResource(R.string.settings_phone_not_set)
      }
  SettingsRow(
      title = phoneTitle,
      subtitle = phoneValue,
      trailing = RowTrailing.None,
      icon = Icons.Outlined.Phone,
      iconBg = SettingsTint.account,
      modifier = Modifier.testTag("settings.phone"),
      onClick = { context.push("phone") },
  )
  // Есть входящие заявки — бейдж у стрелки вместо числа друзей в подзаголовке.
  val requests = requestsCount.value ?: 0
  // With requests pending the subtitle is dropped even if the friends count is known; with no
  // requests and an unloaded friends count there is no subtitle.
  SettingsRow(
      title = stringResource(R.string.settings_friends),
      subtitle = if (requests > 0) null else friendsCount.value?.toString(),
      trailing =
          if (requests > 0)
              RowTrailing.Custom {
                Row(verticalAlignment = Alignment.CenterVertically) {
                  RequestsBadge(requests)
                  // Keeps the 8 dp gap between the badge and the chevron.
                  Spacer(Modifier.width(8.dp))
                  Chevron()
                }
              }
          else RowTrailing.Chevron,
      icon = Icons.Outlined.Group,
      iconBg = SettingsTint.account,
      modifier = Modifier.testTag("settings.friends"),
      onClick = onFriends,
  )
  // Last row of the group, so it draws no divider below itself.
  SettingsRow(
      title = stringResource(R.string.settings_birthdays),
      subtitle = null,
      icon = Icons.Outlined.Cake,
      iconBg = SettingsTint.account,
      modifier = Modifier.testTag("settings.birthdays"),
      onClick = onBirthdays,
      showDivider = false,
  )
}

// ── Приватность ──────────────────────────────────────────────────────────────

@Composable
private fun LazyItemScope.SettingsPrivacyItem(
    context: Context,
    privacyExpanded: MutableState<Boolean>,
    content: @Composable ColumnScope.() -> Unit,
) {
  SettingsGroup(
      title = stringResource(R.string.settings_section_privacy),
      footer = privacyFooter(context, privacyExpanded.value),
      content = content,
  )
}

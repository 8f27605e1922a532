/*
 * Renders the call-quality settings page: a top bar, then a lazy list with a video group of three
 * picker rows and a data-saver group of two switch rows. Every shown value and check mark is read
 * from the state collected from one CallQualitySettings instance, and every choice is written back
 * through that instance's setters, so the screen keeps no copy of the settings. The only local
 * state is which picker menu is open. Opening a menu replaces whichever one was open, and picking
 * an item resets it to None before the setter is called. PickerRow pairs a row with its dropdown,
 * and frameRateTitle turns a frame-rate choice into display text.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DataUsage
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CallQualitySettings
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FrameRateChoice
import org.lorvavex.app.design.VideoQuality
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.settingsSwitch

/**
 * Stateless apart from the open-menu flag; onBack is only handed to the top bar, so navigation is
 * left to the caller.
 */
@Composable
fun CallQualityScreen(
  app: AppContainer,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val c = Falcon.colors
  // Keyed on app so the settings object is looked up again only when a different container is
  // passed, not on every recomposition.
  val settings = remember(app) { CallQualitySettings.of(app.appContext) }
  // Kept as a State and read through value inside each item, so a new emission recomposes the rows
  // that read it.
  val state = settings.state.collectAsState()

  // Tracks which picker menu is open (one at a time).
  var menu by remember { mutableStateOf(QualityMenu.None) }

  Column(modifier = modifier.fillMaxSize().background(c.surface)) {
    SettingsTopBar(title = stringResource(R.string.callquality_title), onBack = onBack)

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
      // ── Video ─────────────────────────────────────────────────────────────
      item(key = "video") {
        // The footer text follows the current camera choice: an experimental choice shows the 4K
        // footer, and any other shows the cap footer.
        SettingsGroup(
          footer = stringResource(
            if (state.value.myCamera.experimental) R.string.callquality_footer_4k
            else R.string.callquality_footer_cap,
          ),
        ) {
          PickerRow(
            title = stringResource(R.string.callquality_my_camera),
            icon = Icons.Outlined.Videocam,
            value = stringResource(state.value.myCamera.titleRes),
            tag = "callQuality.myCamera",
            open = menu == QualityMenu.MyCamera,
            onOpen = { menu = QualityMenu.MyCamera },
            onDismiss = { menu = QualityMenu.None },
          ) {
            // Camera options come from the settings object's own list, unlike the others-video
            // picker below, which offers every VideoQuality entry.
            settings.cameraChoices.forEach { q ->
              FalconMenuItem(
                title = stringResource(q.titleRes),
                null,
                checked = q == state.value.myCamera,
                onClick = {
                  menu = QualityMenu.None
                  settings.setMyCamera(q)
                },
              )
            }
          }
          // Both the row value and each item title go through frameRateTitle, so a choice without
          // a string resource shows the same id text in both places.
          PickerRow(
            title = stringResource(R.string.callquality_fps),
            icon = Icons.Outlined.Speed,
            value = frameRateTitle(state.value.frameRate),
            tag = "callQuality.fps",
            open = menu == QualityMenu.FrameRate,
            onOpen = { menu = QualityMenu.FrameRate },
            onDismiss = { menu = QualityMenu.None },
          ) {
            settings.frameChoices.forEach { f ->
              FalconMenuItem(
                title = frameRateTitle(f),
                null,
                checked = f == state.value.frameRate,
                onClick = {
                  menu = QualityMenu.None
                  settings.setFrameRate(f)
                },
              )
            }
          }
          // Last row of the video group, so its divider is turned off.
          PickerRow(
            title = stringResource(R.string.callquality_others),
            icon = Icons.Outlined.Groups,
            value = stringResource(state.value.othersVideo.titleRes),
            tag = "callQuality.others",
            open = menu == QualityMenu.Others,
            onOpen = { menu = QualityMenu.Others },
            onDismiss = { menu = QualityMenu.None },
            showDivider = false,
          ) {
            // Every VideoQuality entry is offered here, whichever entries the camera picker leaves
            // out.
            VideoQuality.entries.forEach { q ->
              FalconMenuItem(
                title = stringResource(q.titleRes),
                null,
                checked = q == state.value.othersVideo,
                onClick = {
                  menu = QualityMenu.None
                  settings.setOthersVideo(q)
                },
              )
            }
          }
        }
      }
      // ── Data Saver ────────────────────────────────────────────────────────
      item(key = "saver") {
        SettingsGroup(footer = stringResource(R.string.callquality_footer_saver)) {
          // Each switch writes straight through the settings setter, and its checked value comes
          // back from the collected state.
          SettingsRow(
            title = stringResource(R.string.callquality_data_saver),
            icon = Icons.Outlined.DataUsage,
            tint = SettingsTint.data,
            modifier = Modifier.testTag("callQuality.dataSaver"),
            trailing = settingsSwitch(state.value.dataSaver, { settings.setDataSaver(it) }),
          )
          // Last row of the group, so it has no divider.
          SettingsRow(
            title = stringResource(R.string.callquality_auto_reduce),
            icon = Icons.Outlined.WifiOff,
            tint = SettingsTint.data,
            showDivider = false,
            modifier = Modifier.testTag("callQuality.autoReduce"),
            trailing = settingsSwitch(state.value.autoReduce, { settings.setAutoReduce(it) }),
          )
        }
      }
    }
  }
}

/** A settings row showing the current value as its subtitle, with a menu anchored to a Box. */
@Composable
private fun PickerRow(
  title: String,
  icon: ImageVector,
  value: String,
  tag: String,
  open: Boolean,
  onOpen: () -> Unit,
  onDismiss: () -> Unit,
  showDivider: Boolean = true,
  options: @Composable ColumnScope.() -> Unit,
) {
  // The Box gives the menu an anchor at the row, so the dropdown opens over this row and not
  // elsewhere on the screen.
  Box {
    SettingsRow(
      title = title, icon = icon, tint = SettingsTint.appearance,
      value = value, showDivider = showDivider,
      modifier = Modifier.testTag(tag),
      onClick = onOpen,
      trailing = RowTrailing.Custom {
        Icon(
          imageVector = Icons.Outlined.ChevronRight, contentDescription = null,
          tint = Falcon.colors.textSecondary,
        )
      },
    )
    // Visibility is driven only by the open flag from the caller, so this row never opens or
    // closes its menu on its own.
    FalconMenu(expanded = open, onDismiss = onDismiss, content = options)
  }
}

/** Title of a frame-rate choice, falling back to its numeric id when it has no string resource. */
@Composable
private fun frameRateTitle(choice: FrameRateChoice): String =
  choice.titleRes?.let { stringResource(it) } ?: choice.id.toString()

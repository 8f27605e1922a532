/*
 * Builds the energy-saving settings screen: a threshold slider with a mode label, then two groups
 * of toggles for motion and network features. One EnergySettings object from rememberEnergy is
 * shared by every control; each control reads a property and writes it back through a lambda
 * remembered per settings instance. When savingActive is true, every toggle is drawn dimmed and
 * gets enabled = false, and the mode group's footer switches to the other text. The mode label is
 * derived from energyMode(threshold) and is used both next to the title and by the slider.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.EnergyMode
import org.lorvavex.app.design.EnergySettings
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.energyMode
import org.lorvavex.app.design.rememberEnergy
import org.lorvavex.app.ui.common.FalconSlider
import org.lorvavex.app.ui.common.FalconSwitch
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsValue

// Шаг бегунка порога.
private const val ThresholdStep = 5

/**
 * Экран «Энергосбережение».
 *
 * Это проводка поверх готового слоя: [EnergySettings] + [energyMode]
 * уже отвечают за «активен ли режим» и «какой сейчас threshold», поэтому
 * здесь только чтение и запись.
 */
@Composable
fun EnergyScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val c = Falcon.colors
    // The same settings instance is handed to the mode block and to every toggle row, so all of
    // them read and write one shared state.
    val settings = rememberEnergy()
    // Read once per composition so the footer choice and every row's enabled flag come from the
    // same value.
    val savingActive = settings.savingActive

    // Поверхность + топ-бар.
    Column(modifier = modifier.fillMaxSize().background(c.surface)) {
        SettingsTopBar(stringResource(R.string.energy_title), onBack = onBack)

        // Each item has its own constant key; LazyColumn rejects duplicate keys, so a new group
        // needs a key different from "mode", "motion" and "network".
        LazyColumn(contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp)) {
            item(key = "mode") {
                // Пояснение к режиму — в подписи группы, зависит от того, активен ли режим.
                val footerRes =
                    if (savingActive) R.string.energy_mode_footer_on else R.string.energy_mode_footer_off
                // The group has no header, only the footer chosen above, so the slider block sits
                // directly under the top bar padding.
                SettingsGroup(footer = stringResource(footerRes)) { EnergyModeBlock(settings) }
            }

            item(key = "motion") {
                SettingsGroup(header = stringResource(R.string.energy_section_motion)) {
                    // Rows stay visible while saving is active, and checked still shows the stored
                    // value. The onChange lambda is remembered with settings as key, so it is
                    // reused across recompositions and rebuilt only if rememberEnergy returns a
                    // different instance.
                    EnergyToggleRow(
                        title = stringResource(R.string.energy_autoplay_video),
                        note = stringResource(R.string.energy_autoplay_video_note),
                        checked = settings.autoplayVideo,
                        enabled = !savingActive,
                        tag = "energy.autoplayVideo",
                        onChange = remember(settings) { { settings.autoplayVideo = it } },
                    )
                    EnergyToggleRow(
                        title = stringResource(R.string.energy_autoplay_gif),
                        note = stringResource(R.string.energy_autoplay_gif_note),
                        checked = settings.autoplayGIF,
                        enabled = !savingActive,
                        tag = "energy.autoplayGif",
                        onChange = remember(settings) { { settings.autoplayGIF = it } },
                    )
                    EnergyToggleRow(
                        title = stringResource(R.string.energy_animated_stickers),
                        note = stringResource(R.string.energy_animated_stickers_note),
                        checked = settings.animatedStickers,
                        enabled = !savingActive,
                        tag = "energy.animatedStickers",
                        onChange = remember(settings) { { settings.animatedStickers = it } },
                    )
                    // Last row of the motion group, so showDivider = false leaves no separator
                    // under it.
                    EnergyToggleRow(
                        title = stringResource(R.string.energy_interface_animations),
                        note = stringResource(R.string.energy_interface_animations_note),
                        checked = settings.interfaceAnimations,
                        enabled = !savingActive,
                        tag = "energy.interfaceAnimations",
                        showDivider = false,
                        onChange = remember(settings) { { settings.interfaceAnimations = it } },
                    )
                }
            }

            // Same pattern as the motion group, with the divider turned off on its second and
            // final row.
            item(key = "network") {
                SettingsGroup(header = stringResource(R.string.energy_section_network)) {
                    EnergyToggleRow(
                        title = stringResource(R.string.energy_preload),
                        note = stringResource(R.string.energy_preload_note),
                        checked = settings.preloadMedia,
                        enabled = !savingActive,
                        tag = "energy.preloadMedia",
                        onChange = remember(settings) { { settings.preloadMedia = it } },
                    )
                    // Final row of the network group, hence no divider.
                    EnergyToggleRow(
                        title = stringResource(R.string.energy_background),
                        note = stringResource(R.string.energy_background_note),
                        checked = settings.backgroundRefresh,
                        enabled = !savingActive,
                        tag = "energy.backgroundRefresh",
                        showDivider = false,
                        onChange = remember(settings) { { settings.backgroundRefresh = it } },
                    )
                }
            }
        }
    }
}

/**
 * Бегунок + ярлык текущего режима.
 */
@Composable
private fun EnergyModeBlock(settings: EnergySettings) {
    val c = Falcon.colors
    // Read once so the mode, the label and the slider position all agree within one composition.
    val threshold = settings.threshold
    // The when below has no else branch, so Off, Always and Threshold are every value energyMode
    // can return.
    val mode = energyMode(threshold)
    // Ярлык режима: выключен, всегда или порог.
    val modeLabel =
        when (mode) {
            EnergyMode.Off -> stringResource(R.string.energy_mode_off)
            EnergyMode.Always -> stringResource(R.string.energy_mode_always)
            // Only this case shows a number: the format argument is the current threshold, so at
            // 35 the string is built with 35.
            EnergyMode.Threshold -> stringResource(R.string.energy_threshold_value, threshold)
        }

    // Масштаб шрифта ограничен 1.94.
    CapFontScale(1.94f) {
        // Vertical stack of header row, slider and end captions, 10.dp apart.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.energy_mode_title),
                    // weight(1f) — заголовок занимает остаток строки и не
                    // выпихивает ярлык за экран.
                    modifier = Modifier.weight(1f),
                    style = FalconType.body,
                    color = c.textPrimary,
                )
                // The label is the second child after the weighted title, so it keeps its own
                // width at the end of the row.
                SettingsValue(text = modeLabel)
            }
            // A slider change writes settings.threshold directly; the next recomposition
            // re-derives mode and label from it, and the same label is also passed into the
            // slider.
            EnergySlider(
                value = threshold,
                onValue = remember(settings) { { settings.threshold = it } },
                label = modeLabel,
            )
            // SpaceBetween pushes the two captions to opposite edges, under the two ends of the
            // slider.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(
                    text = stringResource(R.string.energy_mode_off),
                    style = FalconType.caption1,
                    color = c.textTertiary,
                )
                Text(
                    text = stringResource(R.string.energy_mode_always),
                    style = FalconType.caption1,
                    color = c.textTertiary,
                )
            }
        }
    }
}

// Бегунок порога 0…100 с шагом ThresholdStep.
@Composable
private fun EnergySlider(value: Int, label: String, onValue: (Int) -> Unit) {
    // The range 0..100 divides evenly by ThresholdStep: 100 / 5 gives 20 steps, so both ends fall
    // on a step.
    FalconSlider(
        value = value,
        onValue = onValue,
        range = 0..100,
        label = label,
        modifier = Modifier.testTag("energy.threshold"),
        step = ThresholdStep,
    )
}

/**
 * Строка-переключатель с подписью и пояснением. Неактивная строка не
 * скрывается, а проседает по альфе.
 */
@Composable
private fun EnergyToggleRow(
    title: String,
    note: String,
    checked: Boolean,
    enabled: Boolean,
    tag: String,
    showDivider: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    val c = Falcon.colors
    // Масштаб шрифта ограничен 1.94.
    CapFontScale(1.94f) {
        // The caller's tag sits on the whole row including its divider, so tests find a row by
        // strings such as "energy.preloadMedia".
        Column(modifier = Modifier.fillMaxWidth().testTag(tag)) {
            // Padding is applied before alpha, so the dimming covers the title, the note and the
            // switch together, while the divider outside this row keeps full opacity. With 11.dp
            // vertical padding, minHeight 52.dp keeps short one-line rows from collapsing.
            Row(
                modifier =
                    Modifier.fillMaxWidth().defaultMinSize(minHeight = 52.dp).padding(
                            horizontal = 16.dp,
                            vertical = 11.dp,
                        ).alpha(if (enabled) 1f else 0.45f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all width the switch does not need, so a long
                // note wraps instead of pushing the switch off screen.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(text = title, style = FalconType.body, color = c.textPrimary)
                    Text(text = note, style = FalconType.caption1, color = c.textTertiary)
                }
                // The same enabled flag that sets the alpha above also goes to the switch.
                FalconSwitch(checked = checked, onCheckedChange = onChange, enabled = enabled)
            }
            if (showDivider) {
                // A 0.5.dp hairline in the border color, inset 16.dp on both sides to line up with
                // the row text.
                Box(
                    modifier =
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp).height(0.5.dp).background(
                                c.border,
                            ),
                )
            }
        }
    }
}

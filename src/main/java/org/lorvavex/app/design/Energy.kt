package org.lorvavex.app.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** The app's [EnergySettings]; reads of its values recompose when they change. */
@Composable
fun rememberEnergy(): EnergySettings {
    val context = LocalContext.current
    return remember(context) { EnergySettings.of(context) }
}

/** The mode a saving [threshold] stands for: 0 is off, 100 is always, anything between a threshold. */
fun energyMode(threshold: Int): EnergyMode = when {
    threshold <= 0 -> EnergyMode.Off
    threshold >= 100 -> EnergyMode.Always
    else -> EnergyMode.Threshold
}

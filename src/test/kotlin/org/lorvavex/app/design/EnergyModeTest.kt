package org.lorvavex.app.design

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The energy-saving threshold: what mode it stands for and when saving (and with it animation) stops. */
class EnergyModeTest {

    @Test
    fun thresholdNamesTheMode() {
        assertEquals(EnergyMode.Off, energyMode(0))
        assertEquals(EnergyMode.Threshold, energyMode(20))
        assertEquals(EnergyMode.Always, energyMode(100))
    }

    @Test
    fun savingStartsAtOrBelowTheThreshold() {
        assertTrue(EnergySettings.savingActive(20, 20))
        assertFalse(EnergySettings.savingActive(20, 21))
        assertFalse(EnergySettings.savingActive(0, 1))
        assertTrue(EnergySettings.savingActive(100, 100))
    }
}

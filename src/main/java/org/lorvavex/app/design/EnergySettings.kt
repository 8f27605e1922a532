package org.lorvavex.app.design

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Application-wide energy-saving settings, kept in their own shared preferences.
 *
 * Every reader shares the same snapshot state, so a change takes effect everywhere at once.
 */
class EnergySettings private constructor(context: Context) {

    private val store: SharedPreferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
    private val battery = context.getSystemService(BatteryManager::class.java)

    /** The battery charge threshold (0-100) at or below which saving kicks in on its own. */
    private val thresholdState = mutableIntStateOf(
        store.getInt(KEY_THRESHOLD, 0).coerceIn(0, 100),
    )

    /** The charge currently left on the battery, 100 when no correct reading is to be had. */
    private val batteryState = mutableIntStateOf(FULL)

    /** True when the threshold is 100, or the battery charge is at or below a non-zero threshold. */
    val savingActive: Boolean get() = savingActive(threshold, batteryPercent)

    var threshold: Int
        get() = thresholdState.intValue
        set(value) {
            val clamped = value.coerceIn(0, 100)
            if (clamped == thresholdState.intValue) return
            thresholdState.intValue = clamped
            store.edit { putInt(KEY_THRESHOLD, clamped) }
        }

    val batteryPercent: Int get() = batteryState.intValue

    /** Whether the device reports its battery, which a charge threshold needs. */
    val isSupported: Boolean get() = battery != null

    /** Whether saving is in effect now (see [savingActive]). */
    val isEnabled: Boolean get() = savingActive

    /** The on/off switch: on saves always (threshold 100), off never (threshold 0). */
    fun setIsEnabled(enabled: Boolean) {
        threshold = if (enabled) 100 else 0
    }

    /** Whether video clips start playing on their own. */
    var autoplayVideo by Flag("autoplayVideo")

    /** Whether gif clips start playing on their own. */
    var autoplayGIF by Flag("autoplayGIF")

    /** Whether animated stickers animate at all. */
    var animatedStickers by Flag("animatedStickers")

    /** Whether the interface itself animates. */
    var interfaceAnimations by Flag("interfaceAnimations")

    /** Whether media is preloaded. */
    var preloadMedia by Flag("preloadMedia")

    /** Whether refreshing goes on in the background. */
    var backgroundRefresh by Flag("backgroundRefresh")

    init {
        refreshBattery()
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refreshBattery()
                }
            },
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /** Plays the clip, unless saving is in effect or autoplay is off. */
    val playsVideo: Boolean get() = autoplayVideo && !savingActive

    /** Plays the gif, unless saving is in effect or autoplay is off. */
    val playsGIF: Boolean get() = autoplayGIF && !savingActive

    /** Animates the stickers, unless saving is in effect or animation is off. */
    val playsStickers: Boolean get() = animatedStickers && !savingActive

    /** Animates the interface, unless saving is in effect or animation is off. */
    val animatesUI: Boolean get() = interfaceAnimations && !savingActive

    /** Preloads media, unless saving is in effect or preloading is off. */
    val preloads: Boolean get() = preloadMedia && !savingActive

    /** Refreshes in the background, unless saving is in effect or the refresh is off. */
    val refreshesInBackground: Boolean get() = backgroundRefresh && !savingActive

    /**
     * The current reading of the battery charge, kept in sync with the system battery notifications.
     */
    private fun refreshBattery() {
        val reported = runCatching {
            battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        }.getOrDefault(-1)
        val level = if (reported < 0 || reported > FULL) FULL else reported
        if (level != batteryState.intValue) batteryState.intValue = level
    }

    /** A boolean switch backed by snapshot state and saved in [store]; it defaults to true. */
    private inner class Flag(key: String) : ReadWriteProperty<Any?, Boolean> {

        private val name = "$PREFIX$key"

        private val state = mutableStateOf(store.getBoolean(name, true))

        override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean = state.value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
            if (value == state.value) return
            state.value = value
            store.edit { putBoolean(name, value) }
        }
    }

    companion object {
        private const val STORE = "energy"
        private const val KEY_THRESHOLD = "$STORE.threshold"
        private const val PREFIX = "$STORE."
        private const val FULL = 100

        @Volatile
        private var instance: EnergySettings? = null

        fun of(context: Context): EnergySettings = instance ?: synchronized(this) {
            instance ?: EnergySettings(context.applicationContext).also { instance = it }
        }

        /** Whether saving kicks in now: the threshold reaches the whole charge, or is reached by the one on the battery. */
        fun savingActive(threshold: Int, batteryPercent: Int): Boolean {
            val limit = threshold.coerceIn(0, 100)
            return limit >= FULL || (limit > 0 && batteryPercent <= limit)
        }
    }
}

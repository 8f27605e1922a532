/*
 * Stores the chosen appearance in private shared preferences and resolves it at startup into a
 * dark-or-light decision and a window background color, which applyToWindow paints onto an
 * activity's window. Each read goes back through saved, so storage and resolution stay in one
 * place.
 */
package org.lorvavex.app.ui.settings

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import org.lorvavex.app.R
import org.lorvavex.app.design.Appearance

internal object StartupAppearance {
    private const val KEY = "appearance"
    private const val STORE = "app_appearance"

    /**
     * Stored as the appearance id.
     */
    fun save(context: Context, value: Appearance) {
        // Using the application context means callers reach the same preferences file whichever
        // context they pass in.
        context.applicationContext
            .getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit { putString(KEY, value.id) }
    }

    /**
     * A missing key passes null to Appearance.of, which chooses the result in that case.
     */
    fun saved(context: Context): Appearance = Appearance.of(
        context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .getString(KEY, null)
    )

    fun isDark(context: Context): Boolean = when (saved(context)) {
        Appearance.Dark -> true
        Appearance.Light -> false
        // For System, only the night bits of the current configuration's uiMode decide.
        Appearance.System ->
            (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
    }

    fun windowColor(context: Context): Int = ContextCompat.getColor(
        context,
        if (isDark(context)) R.color.window_background else R.color.window_background_light,
    )
    fun applyToWindow(activity: Activity) {
        activity.window.setBackgroundDrawable(ColorDrawable(windowColor(activity)))
    }
}

/*
 * Gives each launcher icon variant a saved id, a manifest alias name, title and icon resources,
 * and whether its alias starts enabled.
 */
package org.lorvavex.app.design

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.lorvavex.app.R

/**
 * Launcher icon variants. Each one is an `<activity-alias>` named
 * `org.lorvavex.app.<alias>` in the manifest, toggled via PackageManager.
 */
enum class AppIcon(
    val id: String,
    val alias: String,
    @param:StringRes val titleRes: Int,
    @param:DrawableRes val iconRes: Int,
    /** Whether the alias is enabled in the manifest. */
    val enabledByDefault: Boolean,
) {
    /**
     * Default is the only entry with enabledByDefault set, so heal turns its alias back on when no
     * alias is enabled.
     */
    Default(
        id = "default",
        alias = "AppIconDefault",
        titleRes = R.string.appicon_default,
        iconRes = R.mipmap.ic_launcher,
        enabledByDefault = true,
    ),
    /**
     * The id is what gets saved as the wanted icon, so changing it makes an already saved choice
     * match no entry and read back as null.
     */
    Aqua(
        id = "aqua",
        alias = "AppIconAqua",
        titleRes = R.string.appicon_aqua,
        iconRes = R.mipmap.ic_launcher_aqua,
        enabledByDefault = false,
    ),
    Sunset(
        id = "sunset",
        alias = "AppIconSunset",
        titleRes = R.string.appicon_sunset,
        iconRes = R.mipmap.ic_launcher_sunset,
        enabledByDefault = false,
    ),
    MonoBlack(
        id = "monoblack",
        alias = "AppIconMonoBlack",
        titleRes = R.string.appicon_monoblack,
        iconRes = R.mipmap.ic_launcher_monoblack,
        enabledByDefault = false,
    ),
    Gold(
        id = "gold",
        alias = "AppIconGold",
        titleRes = R.string.appicon_gold,
        iconRes = R.mipmap.ic_launcher_gold,
        enabledByDefault = false,
    ),
}

/*
 * Maps the app's icon names to Material outlined and auto-mirrored vectors, and draws one as a
 * purely decorative icon at a square size. The mapping object and the composable meet only through
 * the ImageVector passed in, so any vector can be drawn, not just these.
 */
package org.lorvavex.app.design

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's line icons, by what they stand for. */
object FalconIcons {
    /**
     * Each entry is a getter that reads the library vector, so this object stores nothing itself.
     */
    val Bell: ImageVector get() = Icons.Outlined.Notifications
    val Cake: ImageVector get() = Icons.Outlined.Cake
    /**
     * This icon is auto-mirrored, so the chevron points the other way in right-to-left layouts.
     */
    val ChevronRight: ImageVector get() = Icons.AutoMirrored.Outlined.KeyboardArrowRight
    val Folder: ImageVector get() = Icons.Outlined.Folder
    val Globe: ImageVector get() = Icons.Outlined.Language
    val GroupKey: ImageVector get() = Icons.Outlined.VpnKey
    val Image: ImageVector get() = Icons.Outlined.Image
    val Lock: ImageVector get() = Icons.Outlined.Lock
    /** Leaving on every device. */
    val Logout: ImageVector get() = Icons.AutoMirrored.Outlined.Logout
    val Search: ImageVector get() = Icons.Outlined.Search
    val Server: ImageVector get() = Icons.Outlined.Dns
    /** Signing out of this device. */
    val Signout: ImageVector get() = Icons.Outlined.PowerSettingsNew
    val User: ImageVector get() = Icons.Outlined.Person
    val UserMinus: ImageVector get() = Icons.Outlined.PersonRemove
    val Zap: ImageVector get() = Icons.Outlined.Bolt
}

/** A decorative [FalconIcons] glyph, [size] square, in [tint]. */
@Composable
fun FalconIcon(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    tint: Color = Falcon.colors.textPrimary,
) {
    // With a null content description, accessibility services skip the icon, so its meaning must
    // come from nearby text or the parent's semantics. The caller's modifier comes before size, so
    // a size it sets takes precedence. The default tint reads the palette from composition and
    // follows the active theme.
    Icon(icon, contentDescription = null, modifier = modifier.size(size), tint = tint)
}

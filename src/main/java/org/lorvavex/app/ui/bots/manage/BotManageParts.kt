package org.lorvavex.app.ui.bots.manage

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.miniapp.MiniAppIcon

/** The accent of the bot pages' hints and marks. */
internal val BotAccent: Color
    @Composable get() = Falcon.colors.chatsGoldText

/** The sky-blue backdrop of an app mark that has no icon. */
internal val SkyBall = Color(0xFF4FA3E0)

/** Icons of the bot pages. */
internal object FbIcons {
    /** The bot's menu button next to the message field. */
    val MenuButton: ImageVector get() = Icons.Outlined.Menu
}

/** Sizes shared by the bot pages. */
internal object Dimens {
    /** A row's leading icon. */
    val IconStandard: Dp = 24.dp

    /** The small gap between a row's parts. */
    val SpaceCompact: Dp = 8.dp
}

/** An app's mark: its icon [iconPng] when it has one, else its initial, on a [tint] backdrop. */
@Composable
internal fun AppMark(name: String, tint: Color, modifier: Modifier = Modifier, iconPng: String? = null) {
    Box(modifier.clip(RoundedCornerShape(6.dp)).background(tint)) {
        MiniAppIcon(name = name, icon = iconPng, size = Dimens.IconStandard)
    }
}

/** Vertical room of [height] between two blocks of a page. */
@Composable
internal fun BrandSpacer(height: Dp) {
    Spacer(Modifier.height(height))
}

/** Puts [text] on the clipboard under [label]. */
internal fun copyToClipboard(context: Context, text: String, label: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

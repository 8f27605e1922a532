package org.lorvavex.app.ui.bots.manage

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.qr.QRCode

private val LinkTint = Color(0xFF5FA88A)

@Composable
private fun BotAppLinkGroup(app: OwnerApp) {
    val context = LocalContext.current
    val link = app.appLink
    // A blank link hides the whole section, including the QR code below, because this returns
    // before BotAppQr.
    if (link.isBlank()) return
    SettingsGroup(title = stringResource(R.string.botapp_link)) {
        val display = link.removePrefix("https://")
        // Keyed on context and link so the click lambda is rebuilt only when either changes.
        val copy = remember(context, link) {
            {
                val cm = context.getSystemService(ClipboardManager::class.java)
                cm?.setPrimaryClip(ClipData.newPlainText("link", link))
                Notices.show(context.getString(R.string.mybots_link_copied))
            }
        }
        SettingsRow(
            title = display,
            icon = Icons.Outlined.ContentCopy,
            tint = LinkTint,
            modifier = Modifier.testTag("botapp.link.copy"),
            onClick = copy,
            trailing = RowTrailing.None,
        )
        val share = remember(link, this, context) {
            {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                // A failure to open the chooser is swallowed, so the tap then does nothing.
                runCatching { context.startActivity(Intent.createChooser(send, null)) }
                // runCatching yields a Result, so this keeps the lambda typed () -> Unit for
                // onClick.
                Unit
            }
        }
        SettingsRow(
            title = stringResource(R.string.mybots_link_share),
            icon = Icons.Outlined.Share,
            tint = LinkTint,
            modifier = Modifier.testTag("botapp.link.share"),
            onClick = share,
        )
    }
    BotAppQr(link, "@${app.bot.username}/${app.shortName}")
}

@Composable
private fun BotAppQr(link: String, caption: String) {
    // Regenerated only when the link changes. A null bitmap skips the QR block entirely.
    val qr = remember(link) { QRCode.bitmap(link, size = 480) } ?: return
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(18.dp)
                .testTag("botapp.qr"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = stringResource(R.string.botapp_qr),
                modifier = Modifier.size(168.dp),
                filterQuality = FilterQuality.None,
            )
            Text(
                text = caption,
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

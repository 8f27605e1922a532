package org.lorvavex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.formatSize
import org.lorvavex.app.design.CallQualitySettings
import org.lorvavex.app.design.CallQualityState
import org.lorvavex.app.design.ChatBackground
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconColors
import org.lorvavex.app.design.Language
import org.lorvavex.app.push.Notifications
import org.lorvavex.app.security.AppLock
import org.lorvavex.app.security.LockDelay
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.TabContext
import org.lorvavex.app.ui.qr.ScannedLink

// The small pieces the settings home (SettingsScreen) is built from: the list DSL
// (profileHeader, group, row), the values its rows show, and what its rows do.

/** The header: my name, my link (tap copies it) and the QR button. */
internal fun LazyListScope.profileHeader(
    c: FalconColors,
    name: String?,
    url: String?,
    phoneMissing: Boolean,
    onCopyUsername: () -> Unit,
    onShowMyQr: () -> Unit,
) {
    item(key = "profileHeader") {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    name.orEmpty(),
                    Modifier.testTag("settings.name"),
                    color = c.textPrimary,
                    style = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
                )
                if (url != null) {
                    Text(
                        url,
                        Modifier.clickable(onClick = onCopyUsername).testTag("settings.link"),
                        color = c.accent,
                        style = TextStyle(fontSize = 14.sp),
                    )
                }
                if (phoneMissing) {
                    Text(stringResource(R.string.settings_phone_not_set), color = c.textTertiary, style = TextStyle(fontSize = 13.sp))
                }
            }
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(c.surfaceSecondary)
                    .clickable(onClick = onShowMyQr).testTag("settings.myQr"),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Outlined.QrCode2, stringResource(R.string.settings_my_code), tint = c.accent)
            }
        }
    }
}

/** One card of rows with a header [title] and an optional [footer]. */
internal fun LazyListScope.group(
    title: String,
    footer: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    item(key = "group.$title") { SettingsGroup(header = title, footer = footer, content = content) }
}

/** A settings row: [icon], [title] over an optional [subtitle], and an optional [trailing] part. */
@Composable
internal fun ColumnScope.row(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String? = null,
    titleColor: Color = Falcon.colors.textPrimary,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = Falcon.colors
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon()
        Column(Modifier.weight(1f)) {
            Text(title, color = titleColor, style = TextStyle(fontSize = 16.sp))
            if (subtitle != null) Text(subtitle, color = c.textSecondary, style = TextStyle(fontSize = 13.sp))
        }
        trailing?.invoke()
    }
}

/** The delay's name, e.g. "30 seconds". */
internal fun LockDelay.title(context: Context): String = context.getString(titleRes)

/** Moves the lock delay on to the next choice, after the longest back to the first. */
internal suspend fun AppLock.cycleDelay() {
    val current = delay.first()
    setDelay(LockDelay.entries[(current.ordinal + 1) % LockDelay.entries.size])
}

@Composable
internal fun ChatBackground.title(): String = stringResource(titleRes)

/** The swatch colours of a background: dark and light. */
internal val ChatBackground.recipe: Pair<Long, Long>? get() = dark to light

/** The next built-in background, after the last back to the first. */
internal fun ChatBackground.next(): ChatBackground = ChatBackground.entries[(ordinal + 1) % ChatBackground.entries.size]

/** A small rounded sample of a background in the current theme. */
@Composable
internal fun ChatBackgroundSwatch(recipe: Pair<Long, Long>, modifier: Modifier = Modifier) {
    val colors = Falcon.colors
    Box(
        modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .background(Color(if (colors.isDark) recipe.first else recipe.second)),
    )
}

@Composable
internal fun Language.title(): String = stringResource(titleRes)

/** The next language, after the last back to the first. */
internal fun Language.next(): Language = Language.entries[(ordinal + 1) % Language.entries.size]

/** Call quality as one mode: 0 is the full quality, 1 the data saver. */
internal val CallQualityState.callQualityMode: Int get() = if (dataSaver) 1 else 0

/** Whether quality is lowered on its own on a weak network. */
internal val CallQualityState.webrtcPrefersH264: Boolean? get() = autoReduce

/** Stores a [callQualityMode] (and keeps or sets the weak-network choice). */
internal fun CallQualitySettings.saveHd(mode: Int, autoReduce: Boolean?) {
    setDataSaver(mode == 1)
    if (autoReduce != null) setAutoReduce(autoReduce)
}

/** The row value for a call quality mode. */
@Composable
internal fun callQualityDisplayTitle(mode: Long, autoReduce: Boolean?): String =
    stringResource(if (mode == 1L) R.string.callquality_data_saver else R.string.callquality_auto)

/** Bytes the app keeps on the device: downloaded files and the image cache. */
internal suspend fun deviceMediaCacheBytes(app: AppContainer): Long =
    withContext(Dispatchers.IO) { cacheSizeBytes(app) }

@Composable
internal fun formatBytesF(bytes: Long): String = formatSize(LocalContext.current, bytes)

/** What a scanned code does from the settings home; a sign-in request goes to [setVerification]. */
internal fun onScanResult(
    scan: ScannedLink,
    app: AppContainer,
    scope: CoroutineScope,
    context: Context,
    tab: TabContext,
    setVerification: (QrLoginRequest?) -> Unit,
    onInvite: (String) -> Unit,
) {
    scope.launch {
        val request = mutableStateOf<QrLoginRequest?>(null)
        handleScannedLink(scan, context, onInvite, app, tab, request)
        request.value?.let(setVerification)
    }
}

private val bannersFlow = MutableStateFlow<Boolean?>(null)

/** Whether new messages may show as system pop-up banners (stored on the device, on by default). */
internal fun Notifications.bannersEnabled(context: Context): StateFlow<Boolean?> {
    if (bannersFlow.value == null) {
        bannersFlow.value = context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE).getBoolean(BANNERS, true)
    }
    return bannersFlow.asStateFlow()
}

/** Turns pop-up banners on or off. */
internal fun Notifications.setBannersEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(FLAGS, Context.MODE_PRIVATE).edit().putBoolean(BANNERS, enabled).apply()
    bannersFlow.value = enabled
}

private const val FLAGS = "settings_flags"
private const val BANNERS = "banners"

/** A row that opens another settings screen. */
@Composable
internal fun ColumnScope.navRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    tag: String,
    value: String? = null,
    onClick: () -> Unit,
) {
    org.lorvavex.app.ui.common.SettingsRow(
        title = title,
        icon = icon,
        tint = Falcon.colors.accent,
        modifier = Modifier.testTag(tag),
        onClick = onClick,
        value = value,
    )
}

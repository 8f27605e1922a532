package org.lorvavex.app.ui.settings

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.CustomTheme
import org.lorvavex.app.design.ThemeRef
import java.io.File

/**
 * Applies the theme [ref] ("b:<background>" or "c:<custom theme>") to [target]: the whole app,
 * all groups, all channels, or one chat (then [chat] holds it and [onPickChat] is told).
 */
internal fun pickChatTheme(
    haptics: HapticFeedback,
    target: ThemeTarget,
    app: AppContainer,
    onPickChat: (String?) -> Unit,
    chat: MutableState<String?>,
    ref: String,
) {
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    when (target) {
        ThemeTarget.All -> app.scope.launch {
            when (val parsed = ThemeRef.parse(ref)) {
                is ThemeRef.Builtin -> app.preferences.pickBuiltinTheme(parsed.theme)
                is ThemeRef.Custom -> app.preferences.setCustomThemeId(parsed.id)
                null -> Unit
            }
        }
        ThemeTarget.Groups -> app.scope.launch { app.preferences.setGroupsTheme(ref) }
        ThemeTarget.Channels -> app.scope.launch { app.preferences.setChannelsTheme(ref) }
        is ThemeTarget.Chat -> {
            chat.value = ref
            onPickChat(ref)
        }
    }
}

/** Shares [theme] as a file other apps can send on, made in the cache's exports folder. */
internal fun shareThemeFile(context: Context, theme: CustomTheme) {
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    val file = File(dir, "theme-${theme.id}.json")
    file.writeText(theme.fileJson())
    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/json")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    runCatching { context.startActivity(Intent.createChooser(send, theme.name)) }
}

/*
 * Shows the preview pictures of one mini app and lets the owner add them through the system photo
 * picker, move them up or down, and remove them. Each change is sent to the server through the
 * container's api, and the app object that comes back is stored with state.put, which redraws the
 * list from state. A single busy flag is shared by upload, move and remove, so only one server
 * sequence runs at a time and the rows and add button are disabled while it runs. Uploads go one
 * picture at a time, trimmed to the room left under the limit.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.testTag
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.MiniAppPreview
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppLimits
import org.lorvavex.app.data.addBotAppPreview
import org.lorvavex.app.data.deleteBotAppPreview
import org.lorvavex.app.data.orderBotAppPreviews
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.media.MediaPrep
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.miniapp.miniAppImageUrl
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * Previews of a bot's mini app: up to `previewsMax` pictures that can be
 * added, reordered and removed.
 */
@Composable
fun BotAppPreviewsPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    appId: String,
    onBack: () -> Unit,
) {
    // When the app id is no longer in state, the missing-app screen is drawn instead and the
    // composable returns before the page itself.
    val current = state.app(appId) ?: run {
        BotAppMissing(stringResource(R.string.botapp_f_previews), state, app, onBack)
        return
    }
    BotAppPreviews(app, card, state, current, onBack)
}

@Composable
private fun BotAppPreviews(
    container: org.lorvavex.app.data.AppContainer,
    card: BotCard,
    state: BotAppsState,
    app: OwnerApp,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Default limits are used until the state has an answer loaded.
    val limits = state.answer?.limits ?: OwnerAppLimits()
    val max = limits.previewsMax
    // Editing needs an active card and an unblocked app; this gates every row button and whether
    // the add button is shown at all.
    val enabled = card.isActive && !app.isBlocked
    // Each of upload, move and remove returns early while this is set and clears it only when its
    // coroutine finishes.
    var busy by remember { mutableStateOf(false) }
    // Holds (1-based index, total) of the picture being uploaded, or null when idle; it switches
    // the hint text to the upload message.
    var progress by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Room left under the limit, for example max 5 with 3 previews gives 2; it never goes below 0
    // even if the server holds more than max.
    val left = (max - app.previews.size).coerceAtLeast(0)

    // The app is read again from state, so the count includes previews added since this
    // composition.
    fun upload(uris: List<Uri>) {
        val current = state.app(app.id) ?: return
        // Extra picks are dropped, for example max 5, 3 current and 4 picked gives 2 uploads;
        // nothing is sent when the result is empty or another operation is busy.
        val picked = uris.take((max - current.previews.size).coerceAtLeast(0))
        if (picked.isEmpty() || busy) return
        busy = true
        scope.launch {
            // Uploads run one after another, and each success is put into state at once, so the
            // list grows while the loop runs.
            for ((index, uri) in picked.withIndex()) {
                progress = index + 1 to picked.size
                // A picture that cannot be prepared shows a notice and stops the remaining
                // uploads; earlier ones stay.
                val prepared = MediaPrep.preparePhoto(context, uri)
                if (prepared == null) {
                    Notices.show(context.getString(R.string.mybots_picture_failed))
                    break
                }
                val result = runCatching {
                    container.api.addBotAppPreview(card.id, app.id, prepared)
                }
                // The prepared file is deleted whatever the upload result was, and a failed delete
                // is ignored.
                runCatching { prepared.delete() }
                result.getOrNull()?.let { state.put(it) }
                val error = result.exceptionOrNull()
                if (error != null) {
                    // A server refusal ends the loop; pictures already uploaded are kept.
                    Notices.show(botAppRefusalText(context, error))
                    break
                }
            }
            // Reached both after a full loop and after a break, so the progress text and busy flag
            // always reset.
            progress = null
            busy = false
            // Part of the pick did not fit under the limit.
            if (uris.size > picked.size) {
                Notices.show(
                    context.getString(R.string.botapp_err_too_many_previews, max),
                )
            }
        }
    }

    // The multiple-item contract does not accept a limit below 2, hence the floor; the picker may
    // still return more than fit, and upload trims them.
    val multi = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = maxOf(2, max)),
    ) { upload(it) }

    // The single picker returns null when nothing is chosen, which is ignored.
    val single = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) upload(listOf(uri)) }

    // The new id order comes from BotAppRules.move; if it equals the current order, such as moving
    // the first row up, nothing is sent.
    fun move(index: Int, delta: Int) {
        if (busy) return
        val current = state.app(app.id) ?: return
        val ids = BotAppRules.move(current.previews.map { it.id }, index, delta)
        if (ids == current.previews.map { it.id }) return

        // Reorder locally first; restored if the server refuses.
        val byId = current.previews.associateBy { it.id }
        // Previews are rebuilt in the new id order, and any id without a matching preview is
        // dropped.
        state.put(current.copy(previews = ids.mapNotNull { byId[it] }))
        // Busy is set only after the local reorder, so the rows show the new order while they are
        // disabled.
        busy = true
        scope.launch {
            val result = runCatching {
                // The order is sent for the snapshot taken before the local change; on failure
                // that same snapshot is put back.
                container.api.orderBotAppPreviews(card.id, current.id, ids)
            }
            result.onSuccess { state.put(it) }
            result.onFailure { e ->
                state.put(current)
                Notices.show(botAppRefusalText(context, e))
            }
            busy = false
        }
    }

    // Unlike move, removal is not applied locally: the row stays until the server answers with the
    // updated app.
    fun remove(preview: MiniAppPreview) {
        if (busy) return
        busy = true
        scope.launch {
            val result = runCatching {
                container.api.deleteBotAppPreview(card.id, app.id, preview.id)
            }
            result.onSuccess { state.put(it) }
            result.onFailure { e ->
                Notices.show(botAppRefusalText(context, e))
            }
            busy = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("botapp.previews.page"),
    ) {
        SettingsTopBar(stringResource(R.string.botapp_f_previews), onBack = onBack)
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            // During an upload the hint shows its progress, otherwise the limit.
            val hint = progress?.let {
                stringResource(R.string.botapp_previews_uploading, it.first, it.second)
            } ?: stringResource(R.string.botapp_previews_hint, max)
            // With no previews the hint stands alone, centered, in place of the group.
            if (app.previews.isEmpty()) {
                Text(
                    text = hint,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
                    color = Falcon.colors.textSecondary,
                    style = FalconType.subheadline,
                    textAlign = TextAlign.Center,
                )
            } else {
                SettingsGroup(footer = hint) {
                    // Rows are disabled while busy as well as when editing is not allowed; the
                    // last flag disables the down button and omits the trailing divider.
                    app.previews.forEachIndexed { index, preview ->
                        PreviewRow(
                            preview = preview,
                            index = index,
                            last = index == app.previews.lastIndex,
                            enabled = enabled && !busy,
                            onUp = { move(index, -1) },
                            onDown = { move(index, 1) },
                            onRemove = { remove(preview) },
                        )
                    }
                }
            }
        }

        if (enabled) {
            // The label shows the current count against max; with one slot left the single picker
            // is used, since the multiple picker needs a limit of at least 2, and with none left
            // the button is disabled.
            CapsuleButton(
                text = stringResource(R.string.botapp_previews_add) + " · " +
                    stringResource(R.string.botapp_count, app.previews.size, max),
                onClick = {
                    // A lone preview comes through the single picker.
                    val request = PickVisualMediaRequest(
                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                    )
                    if (left > 1) multi.launch(request) else single.launch(request)
                },
                enabled = left > 0,
                busy = busy,
                style = CapsuleStyle.Primary,
                modifier = Modifier
                    .navigationBarsPadding()
                    .padding(16.dp)
                    .testTag("botapp.previews.add"),
            )
        }
    }
}

@Composable
private fun PreviewRow(
    preview: MiniAppPreview,
    index: Int,
    last: Boolean,
    enabled: Boolean,
    onUp: () -> Unit,
    onDown: () -> Unit,
    onRemove: () -> Unit,
) {
    val palette = Falcon.colors
    // The URL is resolved once per preview url; when it resolves to null no image is drawn and
    // only the surface color shows.
    val image = remember(preview.url) { miniAppImageUrl(preview.url) }
    // Height over width sets the thumbnail height, for example 1080×1920 gives 1.78 and about
    // 100dp; unknown sizes use 2 (112dp), and the clamp keeps a 2000×500 picture (0.25) at 0.34,
    // about 19dp.
    val ratio = if (preview.width > 0 && preview.height > 0) {
        preview.height.toFloat() / preview.width.toFloat()
    } else {
        2f
    }.coerceIn(0.34f, 2.2f)

    Column(modifier = Modifier.fillMaxWidth().testTag("botapp.preview.$index")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shape follows the picture's aspect ratio.
            Box(
                modifier = Modifier.size(width = 56.dp, height = 56.dp * ratio)
                    .clip(RoundedCornerShape(8.dp)).background(palette.surface),
            ) {
                if (image != null) {
                    AsyncImage(
                        model = image,
                        contentDescription = stringResource(R.string.botapp_preview_n, index + 1),
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.botapp_preview_n, index + 1),
                    color = palette.textPrimary,
                    style = FalconType.body,
                )
                // The size line is shown only when the width is known.
                if (preview.width > 0) {
                    Text(
                        text = "${preview.width}×${preview.height}",
                        color = palette.textSecondary,
                        style = FalconType.footnote,
                    )
                }
            }
            // The first row cannot move up; the tint matches the enabled state so disabled arrows
            // look dimmed.
            IconButton(
                onClick = onUp,
                enabled = enabled && index > 0,
                modifier = Modifier.testTag("botapp.preview.$index.up"),
            ) {
                Icon(
                    Icons.Outlined.KeyboardArrowUp,
                    contentDescription = stringResource(R.string.botapp_move_up),
                    tint = if (enabled && index > 0) palette.textPrimary else palette.textTertiary,
                )
            }
            // The last row cannot move down.
            IconButton(
                onClick = onDown,
                enabled = enabled && !last,
                modifier = Modifier.testTag("botapp.preview.$index.down"),
            ) {
                Icon(
                    Icons.Outlined.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.botapp_move_down),
                    tint = if (enabled && !last) palette.textPrimary else palette.textTertiary,
                )
            }
            // Remove is gated only by enabled, so it stays available on every row.
            IconButton(
                onClick = onRemove,
                enabled = enabled,
                modifier = Modifier.testTag("botapp.preview.$index.remove"),
            ) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = stringResource(R.string.botapp_preview_remove),
                    tint = if (enabled) palette.danger else palette.textTertiary,
                )
            }
        }
        // A divider separates rows and is left out after the last one.
        if (!last) RowDivider(80)
    }
}

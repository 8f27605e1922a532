/*
 * Shows how much disk space the image cache and file attachments use, and lets the user clear
 * storage after a confirmation. Two remembered Long states hold the sizes, start at zero and are
 * filled by the local measure function: once on entry and again after each clear. Their total
 * drives the hero figure, the segmented bar and whether the clear row is enabled. Tapping that row
 * sets confirming, which shows a sheet whose destructive action clears the image cache, measures
 * again, then gives haptic and on-screen feedback.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.formatSize
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow

/** Settings ▸ Storage — cache sizes + clear-all. */
@Composable
fun StorageScreen(
    app: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val feedback = rememberHaptics()

    // Both sizes start at 0. Until the first measure returns, the hero shows a zero total, the bar
    // shows its empty track and the clear row is disabled.
    var imageBytes by remember { mutableLongStateOf(0L) }
    var attachmentBytes by remember { mutableLongStateOf(0L) }
    // True while the confirmation sheet is shown. The clear row sets it, and either sheet action
    // or a dismissal resets it.
    var confirming by remember { mutableStateOf(false) }

    // Both size reads run on the IO dispatcher. The results are written back together on Main only
    // after both reads finish, so the two rows and the total always change in one step.
    suspend fun measure() = withContext(Dispatchers.IO) {
        val imageSize = app.imageCacheSize()
        val fileSize = app.files.diskSize()
        withContext(Dispatchers.Main) { imageBytes = imageSize; attachmentBytes = fileSize }
    }
    // Keyed on Unit, so the first measurement runs once when the screen enters composition, not on
    // every recomposition. Leaving the screen cancels it.
    LaunchedEffect(Unit) { measure() }

    // Recomputed on each recomposition from the two states. For example, 300000 image bytes plus
    // 100000 attachment bytes gives 400000.
    val total = imageBytes + attachmentBytes
    // Share of each part of the total, for the segmented usage bar.
    val shares = storageShares(listOf(imageBytes, attachmentBytes))

    Column(modifier = modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.storage_title), onBack = onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
            // Hero: total usage stat + a segmented usage bar, with the font
            // scale capped.
            item(key = "total") {
                CapFontScale(1.65f) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 24.dp, end = 16.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(colors.surfaceSecondary)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            formatSize(context, total),
                            style = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Bold),
                            color = colors.textPrimary,
                        )
                        Text(
                            stringResource(R.string.storage_subtitle),
                            style = FalconType.footnote,
                            color = colors.textSecondary,
                        )
                        // Segmented usage bar — one rounded segment per non-empty
                        // part, sized by its share (image cache · attachments).
                        Row(
                            Modifier.fillMaxWidth().height(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // With a zero total there is nothing to split, so a single full-width
                            // neutral track is drawn instead of segments.
                            if (total > 0) {
                                // Row weights must be greater than zero or Compose throws, so a
                                // part with no share is left out rather than given a weight of 0.
                                if (shares[0] > 0f) {
                                    // Weights are relative: shares of 0.75 and 0.25 split the
                                    // width left after the 2.dp gap in a 3 to 1 ratio.
                                    Box(
                                        Modifier
                                            .weight(shares[0])
                                            .height(10.dp)
                                            .clip(CircleShape)
                                            .background(colors.accent),
                                    )
                                }
                                // Same guard as the first segment. When only one part is
                                // non-empty, its single segment fills the whole row.
                                if (shares[1] > 0f) {
                                    Box(
                                        Modifier
                                            .weight(shares[1])
                                            .height(10.dp)
                                            .clip(CircleShape)
                                            .background(colors.online),
                                    )
                                }
                            } else {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(10.dp)
                                        .clip(CircleShape)
                                        .background(colors.surfaceTertiary),
                                )
                            }
                        }
                    }
                }
            }
            item(key = "parts") {
                SettingsGroup(
                    header = stringResource(R.string.storage_section),
                    footer = stringResource(R.string.storage_footer),
                ) {
                    SettingsRow(
                        stringResource(R.string.storage_images),
                        icon = Icons.Outlined.PhotoLibrary,
                        tint = colors.accent,
                        value = formatSize(context, imageBytes),
                        trailing = RowTrailing.None,
                    )
                    SettingsRow(
                        stringResource(R.string.storage_files),
                        icon = Icons.Outlined.Description,
                        tint = colors.online,
                        value = formatSize(context, attachmentBytes),
                        showDivider = false,
                        trailing = RowTrailing.None,
                    )
                }
            }
            item(key = "clear") {
                SettingsGroup {
                    SettingsRow(
                        stringResource(R.string.storage_clear_all),
                        icon = Icons.Outlined.Delete,
                        tint = if (total > 0) SettingsTint.danger else colors.textTertiary,
                        modifier = Modifier.testTag("storage.clearAll"),
                        onClick = if (total > 0) { { confirming = true } } else null,
                        showDivider = false,
                        trailing = RowTrailing.None,
                    )
                }
            }
        }
    }

    if (confirming) {
        // Resolved here during composition because stringResource is composable and cannot be
        // called from the coroutine that later shows the notice.
        val cleared = stringResource(R.string.storage_cleared)
        FalconConfirmSheet(
            actions = listOf(
                ConfirmAction(stringResource(R.string.storage_clear), destructive = true) {
                    // Closed before the work starts, so the sheet goes away at once instead of
                    // staying up while the cache is cleared.
                    confirming = false
                    // Runs in the screen's remembered scope, so the job is cancelled if the screen
                    // leaves composition. clearImageCache is called in that scope's own context
                    // and is not moved to IO here.
                    scope.launch {
                        app.clearImageCache()
                        // Measuring again after the clear refreshes both sizes, which updates the
                        // total, the bar and whether the clear row stays enabled.
                        measure()
                        // Haptic and notice come after measure, so they fire only once the new
                        // sizes have been written.
                        FalconHaptics.success(feedback)
                        Notices.show(cleared)
                    }
                },
            ),
            onDismiss = { confirming = false },
            title = stringResource(R.string.storage_clear_all_q),
            message = stringResource(R.string.storage_clear_all_msg),
        )
    }
}

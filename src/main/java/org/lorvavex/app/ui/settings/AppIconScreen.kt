package org.lorvavex.app.ui.settings

import android.graphics.Path
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.ColorDrawable
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.design.AppIcon
import org.lorvavex.app.design.AppIcons
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.SettingsRow
import androidx.compose.ui.unit.Dp
import org.lorvavex.app.design.CapFontScale

// The app-icon picker screen. Lists every launcher icon as a grid of previews in the
// launcher's icon shape; picking one calls AppIcons.request() off the main thread. The grid
// and the take-effect note scroll together.

// Edge length of each icon preview.
private val IconSize = 68.dp

@Composable
fun AppIconScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Read synchronously on first composition so the grid has a selection at once. The effect
    // below corrects it after healing.
    var current by remember { mutableStateOf(AppIcons.current(context)) }
    // The requested icon that isn't applied yet, if any; the note reports it.
    var pending by remember { mutableStateOf(AppIcons.pending(context)) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    // System back takes the same path as the top bar's back arrow.
    BackHandler { onBack() }

    // Heal the icon state off the main thread once on screen-open, then refresh what the
    // grid shows.
    LaunchedEffect(Unit) {
        // heal() runs on the IO dispatcher. The reads below run back on the effect's main-thread
        // context, so the state writes trigger recomposition.
        withContext(Dispatchers.IO) { AppIcons.heal(context) }
        current = AppIcons.current(context)
        pending = AppIcons.pending(context)
    }

    // The system's adaptive-icon mask, or a rounded square where it can't be read.
    val shape = rememberIconShape()

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.surface),
    ) {
        SettingsTopBar(title = stringResource(R.string.appicon_title), onBack = onBack)

        // One grid holds both the tiles and the note, so they scroll together. Adaptive
        // columns let wider screens show more tiles per line; the note spans the full line.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 92.dp),
            modifier = Modifier
                .fillMaxSize()
                .testTag("appicon.grid"),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Keyed by icon id, not by position.
            items(AppIcon.entries, key = { it.id }) { icon ->
                val selected = icon == (pending ?: current)
                val enabled = !busy
                AppIconCell(
                    icon = icon,
                    selected = selected,
                    enabled = enabled,
                    shape = shape,
                    onPick = {
                        if (icon != (pending ?: current) && !busy) {
                            // Set before launching, so every tile is disabled for the whole
                            // request. It is cleared only after request() returns.
                            busy = true
                            // This scope belongs to the screen. If the screen leaves composition
                            // during the IO call, the updates and the haptic below do not run.
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) {
                                        AppIcons.request(context, icon)
                                    }
                                    failed = false
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (e: Exception) {
                                    failed = true
                                }
                                // Pending is read back from AppIcons rather than set to the picked
                                // icon, because request() decides whether the swap is left
                                // pending.
                                current = AppIcons.current(context)
                                pending = AppIcons.pending(context)
                                busy = false
                                // Fires once the request has succeeded, whether or not the new icon
                                // is still pending.
                                if (!failed) FalconHaptics.success(haptics)
                            }
                        }
                    },
                )
            }
            // This key must differ from every icon id, because lazy grid keys have to be unique
            // across all items.
            item(key = "note", span = { GridItemSpan(maxLineSpan) }) {
                // Font scaling of the note is capped for accessibility.
                CapFontScale(1.94f) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // Shown when a swap failed.
                        if (failed) {
                            Text(
                                text = stringResource(R.string.appicon_failed),
                                color = colors.dangerText,
                                style = FalconType.footnote,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 6.dp)
                                    .testTag("appicon.failed"),
                            )
                        }
                        // Shown while a requested icon is still pending.
                        if (pending != null) {
                            Text(
                                text = stringResource(R.string.appicon_pending),
                                color = colors.accent,
                                style = FalconType.footnote,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 6.dp)
                                    .testTag("appicon.pending"),
                            )
                        }
                        Text(
                            text = stringResource(R.string.appicon_note),
                            color = colors.textSecondary,
                            style = FalconType.footnote,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("appicon.note"),
                        )
                    }
                }
            }
        }
    }
}

// The Settings entry row that opens the icon picker.
@Composable
fun AppIconSettingsRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showDivider: Boolean = false,
) {
    SettingsRow(
        title = stringResource(R.string.appicon_title),
        icon = Icons.Outlined.Apps,
        tint = SettingsTint.appearance,
        modifier = modifier.testTag("appearance.appIcon"),
        onClick = onClick,
        showDivider = showDivider,
    )
}

/**
 * One selectable tile: the icon preview clipped to the launcher shape, with its label underneath.
 * It acts as a radio button within the grid.
 */
@Composable
private fun AppIconCell(
    icon: AppIcon,
    selected: Boolean,
    enabled: Boolean,
    shape: Shape,
    onPick: () -> Unit,
) {
    val colors = Falcon.colors
    Column(
        // The whole tile, label included, is the tap target.
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .selectable(selected, enabled = enabled, role = Role.RadioButton, onClick = onPick)
            .padding(vertical = 4.dp)
            .testTag("appicon.${icon.id}"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val bitmap = rememberIconPicture(icon, IconSize)
        // Clip and border use the same shape, so the outline follows the mask instead of a square.
        // The border gets thicker when the tile is selected.
        Box(
            modifier = Modifier
                .size(IconSize)
                .clip(shape)
                .border(
                    width = if (selected) 3.dp else 1.dp,
                    color = if (selected) colors.accent else colors.border,
                    shape = shape,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null, // The label below names it.
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // No picture could be loaded: a flat placeholder fill.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(colors.surfaceTertiary),
                )
            }
        }
        // Font scaling of the label is capped; the tile keeps its fixed size.
        CapFontScale(1.94f) {
            Text(
                text = stringResource(icon.titleRes),
                color = if (selected) colors.accentLight else colors.textSecondary,
                style = FalconType.caption1.copy(
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                ),
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
        }
    }
}

// Rasterises the icon's drawable at the tile's pixel size; null if it can't be loaded.
@Composable
private fun rememberIconPicture(icon: AppIcon, size: Dp): ImageBitmap? {
    val context = LocalContext.current
    // For example, 68dp at density 3 gives a 204×204 px bitmap, which matches the tile's real
    // pixel size so the preview stays sharp.
    val px = with(LocalDensity.current) { size.roundToPx() }
    // Keyed on px as well as icon, so a density change re-rasterises the drawable instead of
    // scaling a stale bitmap.
    return remember(icon, px) {
        // A missing resource or a failed rasterisation becomes null, and the cell then draws a
        // flat placeholder instead of crashing the grid.
        runCatching {
            ContextCompat.getDrawable(context, icon.iconRes)
                ?.toBitmap(px, px)
                ?.asImageBitmap()
        }.getOrNull()
    }
}

// The system's adaptive-icon mask as a shape; a rounded square where it can't be read.
@Composable
private fun rememberIconShape(): Shape = remember {
    // Path(...) copies the mask, so the shape does not share the Path object held by the throwaway
    // drawable. The two transparent ColorDrawable layers exist only so the drawable can be
    // constructed. Any failure falls back to a 16dp rounded square, and remember without keys
    // reads the mask only once.
    runCatching { IconMaskShape(Path(AdaptiveIconDrawable(ColorDrawable(0), ColorDrawable(0)).iconMask)) }
        .getOrElse { RoundedCornerShape(16.dp) }
}

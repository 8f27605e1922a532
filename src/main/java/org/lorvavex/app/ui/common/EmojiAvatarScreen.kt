/*
 * Shows a sheet where the user picks one catalog emoji and one background gradient, previews them
 * together and saves the pair as an avatar image. EmojiAvatarScreen owns three pieces of state:
 * the gradient index, the chosen emoji and a saving flag. It passes them down to EmojiPreview and
 * BackgroundRow, which report picks back through callbacks. The done button launches a coroutine
 * that renders the image on Dispatchers.Default and hands it to AvatarRender.jpeg with quality 90,
 * then calls onDone with the result or onFailed. EmojiPreview, BackgroundRow and the render call
 * all use the same index into EmojiBackgrounds.COLORS, so the preview matches the saved image.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.media.AvatarRender
import org.lorvavex.app.media.EmojiBackgrounds
import org.lorvavex.app.ui.chat.emojiCatalog

/** Exposes the catalog as a flat, de-duplicated grid list. */
val avatarEmoji: List<String> by lazy { emojiCatalog.flatMap { it.emoji }.distinct() }

/** Lets the user pick an emoji and a gradient background and saves them as an avatar image. */
@Composable
fun EmojiAvatarScreen(
    onBack: () -> Unit,
    onDone: (File) -> Unit,
    onFailed: () -> Unit,
) {
    val palette = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Index into EmojiBackgrounds.COLORS, starting at the first gradient; the same value goes to
    // the preview, the swatch row and AvatarRender.emoji.
    var bg by remember { mutableIntStateOf(0) }
    // first() throws if the catalog yields no emoji, so this screen needs at least one entry in
    // avatarEmoji.
    var emoji by remember { mutableStateOf(avatarEmoji.first()) }
    // True while a save is running; it blocks further taps on done and drives the pill's busy
    // look.
    var saving by remember { mutableStateOf(false) }

    SheetScaffold(
        title = stringResource(R.string.avatar_emoji_title),
        onDismiss = onBack,
        modifier = Modifier.testTag("avatar.emoji.screen"),
        leading = {
            // Back chevron on the left edge of the header.
            GoldCircleButton(
                icon = Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                contentDescription = stringResource(R.string.avatar_back),
                onClick = onBack,
                size = 44.dp,
                iconSize = 26.dp,
                style = GoldButtonStyle.Elevated(0.30f),
                iconTint = palette.chatsText,
            )
        },
        trailing = {
            GoldPillButton(
                text = stringResource(R.string.avatar_done),
                onClick = { if (!saving) {
                    // Set before launching so a second tap that arrives before the coroutine runs
                    // is already ignored.
                    saving = true
                    scope.launch {
                        // Any exception thrown while rendering or writing the file, other than
                        // cancellation, becomes null, and the null goes to onFailed.
                        val file = runCatching {
                            // Only the rendering moves to the Default dispatcher; the jpeg call
                            // below runs in the scope's own context.
                            val image = withContext(Dispatchers.Default) { AvatarRender.emoji(emoji, bg) }
                            AvatarRender.jpeg(context, image, 90)
                        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
                        // Cleared before either callback so the button is usable again if the
                        // caller stays on this screen. On cancellation the rethrow skips this
                        // line, but the remembered state goes away with the composition.
                        saving = false
                        if (file != null) {
                            // The success haptic fires only when a file came back; failures get no
                            // haptic here.
                            FalconHaptics.success(haptics); onDone(file)
                        } else {
                            onFailed()
                        }
                    }
                } },
                style = PillStyle.Filled,
                busy = saving,
                modifier = Modifier.testTag("avatar.emoji.done"),
                textStyle = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                minHeight = 40.dp,
            )
        },
        headerHeight = 100.dp,
        headerTitleStyle = FalconType.headline,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().navigationBarsPadding(),
            // Top-aligned: the preview circle sits high up, under the header band.
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Reads the same state as the grid and swatches, so every pick recomposes the preview
            // at once.
            EmojiPreview(emoji = emoji, paletteIndex = bg, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 4.dp, bottom = 10.dp))

            SectionTitle(stringResource(R.string.avatar_section_background))
            BackgroundRow(selected = bg, onPick = { bg = it })

            SectionTitle(stringResource(R.string.avatar_section_emoji))
            // Adaptive(46.dp) fits as many 46 dp columns as the width allows, for example 336 dp
            // of space after padding gives 7 columns. weight(1f) gives the grid the Column's
            // leftover height, so it scrolls inside the sheet instead of pushing content off
            // screen.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(46.dp),
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Keys are list positions, which stay stable because avatarEmoji is computed once.
                // Because the list is distinct, each item test tag is unique too.
                itemsIndexed(avatarEmoji, key = { index, _ -> index }) { _, item ->
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(CircleShape)
                            .background(if (item == emoji) palette.chatsGold.copy(alpha = 0.2f) else Color.Transparent)
                            .clickable { FalconHaptics.selection(haptics); emoji = item }
                            .testTag("avatar.emoji.item.$item"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = item, style = TextStyle(fontSize = 26.sp), textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}

@Composable
private fun EmojiPreview(emoji: String, paletteIndex: Int, modifier: Modifier = Modifier) {
    val palette = Falcon.colors
    // An index outside COLORS throws here; each entry's first and second values become the top and
    // bottom gradient colors.
    val colors = EmojiBackgrounds.COLORS[paletteIndex]
    // Gradient disc framed by a slim gold ring.
    Box(
        modifier = modifier
            .size(128.dp)
            .border(2.dp, palette.chatsGold, CircleShape)
            .padding(4.dp)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(Color(colors.first), Color(colors.second))))
            .testTag("avatar.emoji.preview"),
        contentAlignment = Alignment.Center,
    ) {
        // sp-based so Android's font scaling can't stretch the emoji outside the ring.
        val density = LocalDensity.current
        // The ring is 128 dp, and the 4 dp padding leaves a 120 dp disc, so the glyph is 120 ×
        // 0.62 = 74.4 dp. toSp divides by the font scale, so the drawn size stays 74.4 dp at any
        // system font setting.
        val emojiStyle = TextStyle(fontSize = with(density) { (120.dp * 0.62f).toSp() })
        Text(text = emoji, style = emojiStyle, textAlign = TextAlign.Center)
    }
}

@Composable
private fun SectionTitle(text: String) {
    val palette = Falcon.colors
    // Shared label style for the background and emoji sections, inset 20 dp to sit slightly inside
    // the 16 dp swatch row.
    Text(text = text, style = FalconType.footnote.copy(fontWeight = FontWeight.Medium), color = palette.textSecondary, modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 8.dp))
}

@Composable
private fun BackgroundRow(selected: Int, onPick: (Int) -> Unit) {
    val palette = Falcon.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One swatch per COLORS entry. COLOR_NAMES is read at the same position, so COLORS must
        // not have more entries than COLOR_NAMES or this lookup throws.
        EmojiBackgrounds.COLORS.forEachIndexed { index, colors ->
            val name = stringResource(COLOR_NAMES[index])
            // Swatches split the width equally but stop at 44 dp and stay square. On the selected
            // swatch, the 2.5 dp gold ring and 3 dp padding shrink the inner gradient while its
            // outer size stays the same. The radio role and selected flag let accessibility
            // services announce the swatches as one choice within a set.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .widthIn(max = 44.dp)
                    .aspectRatio(1f)
                    .clip(CircleShape)
                    .border(if (index == selected) 2.5.dp else 0.dp, if (index == selected) palette.chatsGold else Color.Transparent, CircleShape)
                    .padding(if (index == selected) 3.dp else 0.dp)
                    .clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(Color(colors.first), Color(colors.second))))
                    .clickable(role = Role.RadioButton) { onPick(index) }
                    .semantics { contentDescription = name; this.selected = index == selected }
                    .testTag("avatar.emoji.color.$index"),
            )
        }
    }
}

/**
 * String resources for the swatch descriptions; position i names COLORS entry i, and there are
 * eight names.
 */
private val COLOR_NAMES = listOf(
    R.string.avatar_color_0,
    R.string.avatar_color_1,
    R.string.avatar_color_2,
    R.string.avatar_color_3,
    R.string.avatar_color_4,
    R.string.avatar_color_5,
    R.string.avatar_color_6,
    R.string.avatar_color_7,
)

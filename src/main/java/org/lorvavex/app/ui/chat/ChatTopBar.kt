/*
 * Renders the two chat header variants: the normal chat top bar and a bar shown while items are
 * selected. ChatTopBar lays out a back button, a tappable title pill (name, badges and status
 * line), an optional avatar, call buttons and an overflow button. Its sizes adapt to screen width
 * and font scale, and the pill's auto-delete chip shows whatever string the caller passes, for
 * example one built by autoDeleteShort. ChatSelectionBar shows a selected count and a Cancel
 * button through a custom Layout whose count position comes from selectionCountX. Both caps the
 * font scale at 1.24 and end with a thin divider.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.scaledDp
import org.lorvavex.app.design.shrink
import org.lorvavex.app.ui.bots.BotBadge
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.pressAlpha

// Верхняя панель чата: капсула заголовка и круглые кнопки по краям.
// Двухстрочный заголовок: имя + галочка/таймер, ниже — статус (печатает / онлайн / был(а)) с зелёной точкой онлайна.
@Composable
fun ChatTopBar(
    title: String,
    status: String?,
    showsOnline: Boolean,
    typing: Boolean,
    avatarId: String,
    avatarPath: String?,
    verified: Boolean,
    autoDelete: String?,
    onBack: () -> Unit,
    onTitle: () -> Unit,
    onMenu: () -> Unit,
    modifier: Modifier = Modifier,
    onCall: (() -> Unit)? = null,
    onVideoCall: (() -> Unit)? = null,
    // Групповой звонок: аргумент — видео (true) или голос (false).
    onGroupCall: ((Boolean) -> Unit)? = null,
    // Признак «Избранного», передаётся в аватар.
    isFavorites: Boolean = false,
    // Полупрозрачный фон панели.
    translucent: Boolean = false,
    // Бэйдж «бот» рядом с именем в шапке.
    botBadge: Boolean = false,
) {
    val colors = Falcon.colors
    // One interaction source is shared by clickable and pressAlpha, so the title pill dims while
    // pressed instead of showing a ripple (indication is null).
    val interaction = remember { MutableInteractionSource() }
    // На узком экране при крупном шрифте аватар заменяется отступом.
    val configuration = LocalConfiguration.current
    // Font scale counts as large from 1.15 upward.
    val large = configuration.fontScale >= 1.15f
    // Widths below 400 dp count as compact, which shrinks buttons, padding and spacing below.
    val compact = configuration.screenWidthDp < 400
    // The avatar is hidden only when both conditions hold: a 360 dp screen at font scale 1.2 hides
    // it, while the same screen at 1.0, or a 411 dp screen at 1.3, keeps it.
    val drawAvatar = !compact || !large
    // Buttons are 34 dp on compact screens and 38 dp otherwise, and the side padding follows the
    // same split.
    val buttonSize = if (compact) 34.dp else 38.dp
    val sidePad = if (compact) 8.dp else 10.dp
    // The background extends behind the status bar, while statusBarsPadding pushes the content
    // below it; translucent mode only lowers the background alpha to 0.82.
    Column(
        modifier
            .fillMaxWidth()
            .background(if (translucent) colors.chatBarBackground.copy(alpha = 0.82f) else colors.chatBarBackground)
            .statusBarsPadding(),
    ) {
        // The whole top bar scales with the font scale capped at 1.24.
        CapFontScale(1.24f) {
        // Left to right: back button, title pill taking all leftover width, avatar or spacer, call
        // buttons, then the overflow button.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = sidePad, vertical = 6.dp),
            Arrangement.spacedBy(if (compact) 4.dp else 6.dp),
            Alignment.CenterVertically,
        ) {
            // The back arrow is drawn at 16 dp, smaller than the default used by the other bar
            // buttons.
            ChatBarButton(Icons.AutoMirrored.Filled.KeyboardArrowLeft, stringResource(R.string.chat_back), onBack, size = buttonSize, iconSize = 16.dp, testTag = "chat.back")
            // Имя по центру капсулы, под ним строка статуса.
            Row(
                Modifier.weight(1f).clickable(interactionSource = interaction, indication = null, onClick = onTitle).pressAlpha(interaction).chatBarPill().padding(start = if (compact) 10.dp else 14.dp, top = 3.dp, end = 3.dp, bottom = 3.dp).testTag("chat.title"),
                Arrangement.spacedBy(8.dp),
                Alignment.CenterVertically,
            ) {
                // Weight 1f lets the name and status column fill the pill, centered horizontally,
                // with 1 dp between the two lines.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(1.dp)) {
                    // With fill = false the title takes only the width it needs, up to what the
                    // badges leave, so a short name stays centered with its badges.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Title may compress so the badges stay visible.
                        Text(title, Modifier.weight(1f, fill = false), color = colors.chatsText, maxLines = 1, overflow = TextOverflow.Ellipsis, autoSize = shrink(16.sp, factor = 0.9f), style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold))
                        // Галочка verified / таймер самоудаления — компактными значками справа от имени.
                        if (verified) {
                            // The 13 dp check mark is tinted with the accent color and carries its
                            // own content description.
                            Icon(Icons.Filled.Verified, stringResource(R.string.chat_verified), Modifier.size(13.dp).testTag("chat.header.verified"), tint = colors.accent)
                        }
                        if (botBadge) {
                            BotBadge()
                        }
                        // The chip appears for any non-null string, including an empty one, and
                        // shows the text exactly as the caller formatted it.
                        if (autoDelete != null) {
                            Row(
                                Modifier.clip(CircleShape).background(colors.accent.copy(alpha = 0.18f)).padding(horizontal = 5.dp, vertical = 2.dp),
                                horizontalArrangement = Arrangement.spacedBy(2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The timer icon has no content description, so accessibility
                                // reads only the chip text.
                                Icon(Icons.Filled.Timer, null, Modifier.size(9.dp), tint = colors.accentLight)
                                Text(autoDelete, color = colors.accentLight, maxLines = 1, style = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold))
                            }
                        }
                    }
                    // Статус-строка: при наборе текста меняется цвет; зелёная точка онлайна только когда не печатает.
                    if (!status.isNullOrBlank()) {
                        // A null, empty or whitespace-only status removes the whole second line,
                        // and the name then sits alone in the pill.
                        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                            if (showsOnline && !typing) Box(Modifier.size(6.dp).clip(CircleShape).background(colors.online))
                            // Status line likewise may shrink to fit.
                            Text(status, color = if (typing) colors.chatBarGold else colors.chatBarSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis, autoSize = shrink(12.5.sp, factor = 0.82f), style = TextStyle(fontSize = 12.5.sp))
                        }
                    }
                }
            }
            // Compact screens with a large font drop the avatar to keep room for the title.
            if (drawAvatar) {
                // The same showsOnline flag is passed both positionally and as showsPresence.
                Avatar(avatarId, title, avatarPath, scaledDp(38.dp, 48.dp), showsOnline, showsPresence = showsOnline, isFavorites = isFavorites)
            } else {
                // The 7 dp spacer keeps a gap between the pill and the buttons when the avatar is
                // dropped.
                Spacer(Modifier.width(7.dp))
            }
            // On compact screens audio and video calls fold behind one call menu.
            val callMenuCompact = compact && (onCall != null && onVideoCall != null)
            // Folding needs a compact screen and both handlers; a compact screen with only onCall
            // still gets a plain phone button below.
            if (callMenuCompact) {
                // The open flag is remembered inside this branch, so it resets to closed whenever
                // the branch leaves composition.
                val callMenuOpen = remember { mutableStateOf(false) }
                Box {
                    // Tapping the phone button only opens the menu; no call starts until an item
                    // is chosen.
                    ChatBarButton(Icons.Filled.Call, stringResource(R.string.chat_call), { callMenuOpen.value = true }, size = buttonSize, testTag = "chat.callmenu")
                    FalconMenu(callMenuOpen.value, { callMenuOpen.value = false }) {
                        // Each item closes the menu first, then invokes its handler.
                        FalconMenuItem(stringResource(R.string.groupcall_menu_voice), Icons.Filled.Call, { callMenuOpen.value = false; onCall?.invoke() })
                        FalconMenuItem(stringResource(R.string.groupcall_menu_video), Icons.Filled.Videocam, { callMenuOpen.value = false; onVideoCall?.invoke() })
                    }
                }
            }
            // These plain buttons appear only when the call menu is not used, so a handler is
            // never shown twice.
            if (onCall != null && !callMenuCompact) {
                ChatBarButton(Icons.Filled.Call, stringResource(R.string.chat_call), onCall, size = buttonSize, testTag = "chat.phone")
            }
            if (onVideoCall != null && !callMenuCompact) {
                ChatBarButton(Icons.Filled.Videocam, stringResource(R.string.chat_video_call), onVideoCall, size = buttonSize, testTag = "chat.video")
            }
            // Групповой звонок: тап → меню выбора «аудио/видео».
            if (onGroupCall != null) {
                // This state is separate from the one-on-one call menu, so the two menus open and
                // close independently.
                val showGroupCallMenu = remember { mutableStateOf(false) }
                Box {
                    ChatBarButton(
                        icon = Icons.Filled.Call,
                        contentDescription = stringResource(R.string.groupcall_a11y_call),
                        onClick = { showGroupCallMenu.value = true },
                        size = buttonSize,
                        testTag = "chat.groupcall",
                    )
                    // Dismissing the menu (tapping outside or going back) only resets the flag and
                    // calls nothing.
                    FalconMenu(showGroupCallMenu.value, { showGroupCallMenu.value = false }) {
                        // Voice passes false to onGroupCall.
                        FalconMenuItem(
                            stringResource(R.string.groupcall_menu_voice),
                            Icons.Filled.Call,
                            { showGroupCallMenu.value = false; onGroupCall(false) },
                        )
                        // Video passes true to onGroupCall.
                        FalconMenuItem(
                            stringResource(R.string.groupcall_menu_video),
                            Icons.Filled.Videocam,
                            { showGroupCallMenu.value = false; onGroupCall(true) },
                        )
                    }
                }
            }
            // The overflow button is always present and always last.
            ChatBarButton(Icons.Filled.MoreVert, stringResource(R.string.chat_more), onMenu, size = buttonSize, testTag = "chat.menu")
        }
        }
        // The divider sits outside CapFontScale and below the row, so it spans the full width
        // under the padded content.
        HorizontalDivider(thickness = 0.5.dp, color = colors.chatsDivider)
    }
}

// Короткий вид периода самоудаления.
@Composable fun autoDeleteShort(seconds: Int): String = when {
    // Each branch uses the largest unit whose threshold the value has reached and truncates with
    // integer division; zero and negative values fall into the seconds branch.
    seconds < 60 -> stringResource(R.string.chat_auto_delete_seconds, seconds)
    // For example, 90 s gives 1 minute and 3599 s gives 59 minutes.
    seconds < 3600 -> stringResource(R.string.chat_auto_delete_minutes, seconds / 60)
    // For example, 5400 s gives 1 hour; values from 86400 become days, so 172799 s gives 1 day.
    seconds < 86400 -> stringResource(R.string.chat_auto_delete_hours, seconds / 3600)
    else -> stringResource(R.string.chat_auto_delete_days, seconds / 86400)
}

// Gap between the selection count and the Cancel button.
internal val SELECTION_GAP = 12.dp

/**
 * Shows how many items are selected, centered, with a Cancel button on the right.
 */
@Composable
fun ChatSelectionBar(
    count: Int,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Uses the same palette as the top bar, but the background is always opaque.
    val colors = Falcon.colors
    // Like the top bar, the background extends under the status bar while the content is inset
    // below it.
    Column(modifier.fillMaxWidth().background(colors.chatBarBackground).statusBarsPadding()) {
        // Same font scale cap as the chat top bar.
        CapFontScale(1.24f) {
            // The measure policy reads measurables by index: index 0 is the count and index 1 is
            // Cancel, so the order of the content lambda must not change. Both children are
            // measured against the full width with minWidth 0.
            Layout(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                content = {
                    Text(
                        stringResource(R.string.chat_selected_count, count),
                        Modifier.testTag("selection.count"),
                        colors.textPrimary,
                        autoSize = shrink(16.sp, factor = 0.8f),
                        maxLines = 1,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // No content padding around the Cancel label.
                    TextButton(onClick = onCancel, Modifier.testTag("selection.cancel"), contentPadding = PaddingValues(0.dp)) {
                        // The Cancel label shrinks by the same factor as the count, so the two
                        // stay the same size when the font scale is high.
                        Text(stringResource(R.string.chat_cancel), color = colors.accent, autoSize = shrink(16.sp, factor = 0.8f), maxLines = 1, style = TextStyle(fontSize = 16.sp))
                    }
                },
                measurePolicy = { measurables, constraints ->
                    val countPlaceable = measurables[0].measure(constraints.copy(minWidth = 0))
                    val cancelPlaceable = measurables[1].measure(constraints.copy(minWidth = 0))
                    val gap = SELECTION_GAP.roundToPx()
                    // The count is centered but kept a gap left of the Cancel button.
                    val x = selectionCountX(constraints.maxWidth, countPlaceable.width, cancelPlaceable.width, gap)
                    val maxHeight = maxOf(countPlaceable.height, cancelPlaceable.height)
                    layout(constraints.maxWidth, maxHeight) {
                        // With width 360, Cancel 60 and gap 12: a 100 px count sits at min(130,
                        // 188) = 130, which is centered; a 220 px count sits at min(70, 68) = 68,
                        // ending 12 px before Cancel; a 300 px count gives -12, clamped to 0.
                        countPlaceable.place(x = x, y = (maxHeight - countPlaceable.height) / 2)
                        // Cancel is flush with the right edge of the padded content and vertically
                        // centered on the taller child.
                        cancelPlaceable.place(x = constraints.maxWidth - cancelPlaceable.width, y = (maxHeight - cancelPlaceable.height) / 2)
                    }
                },
            )
        }
        // The same 0.5 dp divider as the top bar closes the selection bar.
        HorizontalDivider(thickness = 0.5.dp, color = colors.chatsDivider)
    }
}

// Centered x of the count label, clamped so it ends a gap before the Cancel button and never goes below 0.
fun selectionCountX(width: Int, countWidth: Int, cancelWidth: Int, gap: Int): Int =
    minOf((width - countWidth) / 2, width - cancelWidth - gap - countWidth).coerceAtLeast(0)

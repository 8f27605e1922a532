/*
 * Renders one call-history row for a group of calls, using the group's first call for the time,
 * direction, peer and call kind, and the group for its count. CallCard builds the row inside a
 * swipe-to-remove wrapper. It hands the status strings and time to CallSubtitle, which picks a
 * layout that fits, built from SubtitleLine or SubtitleStack with StatusText and TimeText. The row
 * keeps one piece of state, whether the overflow menu is open. Long-click and the ⋮ button both
 * set it, and every CallMenu item clears it through onDismiss before running its callback.
 */
package org.lorvavex.app.ui.calls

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PhoneCallback
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.design.scaledDp
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.FalconMenu
import org.lorvavex.app.ui.common.FalconMenuItem
import org.lorvavex.app.ui.common.FalconMenuSection
import org.lorvavex.app.ui.common.FitFirst
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.ListCard
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow

/**
 * Used both as the swipe row's contentPadding and as the card's outerPadding, so the two share the
 * same insets.
 */
private val CardPadding = PaddingValues(horizontal = 12.dp, vertical = 3.dp)

/** Star with a slash through it — "remove favourite". */
private val starSlash: ImageVector by lazy {
    // Parsed into path nodes once, because the enclosing lazy runs this block only on first
    // access, that is, the first time a favourite's menu is shown.
    val star = PathParser().parsePathString(
        "M22 9.24l-7.19-.62L12 2 9.19 8.62 2 9.24l5.46 4.73L5.82 21 12 17.27 18.18 21l-1.63-7.03L22 9.24zM12 15.4l-3.76 2.27 1-4.28-3.32-2.88 4.38-.38L12 6.1l1.71 4.04 4.38.38-3.32 2.88 1 4.28L12 15.4z",
    ).toNodes()
    // A 24 by 24 dp icon whose viewport is also 24 by 24 units, so the path coordinates map one to
    // one onto dp.
    ImageVector.Builder("StarSlash", 24.dp, 24.dp, 24f, 24f).apply {
        // The star is filled, while the slash below is only stroked with rounded ends and is 2
        // units wide.
        addPath(star, fill = SolidColor(Color.Black))
        addPath(
            PathParser().parsePathString("M4 4L20 20").toNodes(),
            stroke = SolidColor(Color.Black), strokeLineWidth = 2f,
            strokeLineCap = StrokeCap.Round,
        )
    }.build()
}

/**
 * Call history row: avatar, name with favourite badge and group count, status subtitle,
 * call button and ⋮ menu. Swiping reveals the removal action.
 */
@Composable
fun CallCard(
    group: CallGroup,
    name: String,
    avatarPath: String?,
    favorite: Boolean,
    onOpen: () -> Unit,
    onCall: (video: Boolean) -> Unit,
    onProfile: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
    /** Shared by the call button and the menu. */
    canCall: Boolean = true,
    canVideo: Boolean = true,
) {
    val c = Falcon.colors
    // Everything shown about a single call, such as time, direction, peer and video or voice,
    // comes from the group's first entry. Only the "(n)" badge uses the whole group.
    val call = group.first
    // Used only by the ⋮ button's tap feedback; long-click opens the menu without this call.
    val haptics = rememberHaptics()
    // Whether the ⋮ menu is open.
    var menuOpen by remember { mutableStateOf(false) }
    val avatarDp = scaledDp(54.dp, 64.dp)
    val buttonDp = scaledDp(44.dp, 52.dp)
    // Icon size for the call button, scaled by font scale but capped. At fontScale 1.0 it is 44 ×
    // 0.37 = 16.28 dp, then × 1.2 ≈ 19.5 dp. At 1.5 it is 24.42 dp, capped to 20 dp, then × 1.2 =
    // 24 dp.
    val avatarGlyph = (44.dp * LocalDensity.current.fontScale * 0.37f).coerceAtMost(20.dp) * 1.2f
    val fmt = rememberCallTimeFormatter()
    // Formats the first call's createdAt with the remembered formatter, so the formatter is not
    // rebuilt on every recomposition.
    val time = formatCallTime(call.createdAt, fmt)
    // Both status variants are computed up front. CallSubtitle chooses between them by width, and
    // the full one is also reused in the menu header.
    val statusFull = callStatusLine(group, true)
    val statusShort = callStatusLine(group, false)

    // Swiping reveals a single "remove from history" action.
    Box(modifier = modifier.fillMaxWidth()) {
        // There is a single swipe action, and it calls the same onRemove as the menu's delete
        // item.
        val actions = listOf(
            SwipeAction(
                stringResource(R.string.calls_swipe_remove),
                Icons.Outlined.Delete,
                c.chatsMissed,
                onRemove,
            ),
        )

        SwipeRevealRow(
            actions = actions,
            contentPadding = CardPadding,
            shape = RoundedCornerShape(22.dp),
        ) {
            ListCard(
                onClick = onOpen,
                outerPadding = CardPadding,
                innerPadding = PaddingValues(start = 12.dp, end = 0.dp, top = 9.dp, bottom = 9.dp),
                // Long-click opens the same menu as the ⋮ button.
                onLongClick = { menuOpen = true },
            ) {
                // Avatar identity falls back to the chat id when the call has no peer.
                val idHash = call.peer?.id ?: call.chatId
                Avatar(idHash, name, avatarPath, avatarDp)
                Spacer(Modifier.width(12.dp))

                // Takes all width left between the avatar and the trailing buttons. This is the
                // width the subtitle layouts must fit into.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f, fill = false) lets a long name ellipsize instead of pushing
                        // the star badge and the count off the row. A short name keeps only its
                        // natural width.
                        Text(
                            name, color = c.chatsText,
                            style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        if (favorite) {
                            Icon(
                                Icons.Filled.Star, stringResource(R.string.calls_favorite_badge),
                                tint = c.chatsGold, modifier = Modifier.size(14.dp),
                            )
                        }
                        // The count appears only for groups of two or more. Tabular figures keep
                        // the digits a fixed width.
                        if (group.count > 1) {
                            Text(
                                "(${group.count})", color = c.chatsTextSecondary,
                                style = FalconType.subheadline.copy(
                                    fontWeight = FontWeight.SemiBold,
                                    fontFeatureSettings = "tnum",
                                ),
                                maxLines = 1, softWrap = false,
                            )
                        }
                    }

                    CallSubtitle(call, statusFull, statusShort, time)
                }

                Spacer(Modifier.width(6.dp))
                // The button needs a peer and the permission that matches the call's own kind. For
                // example, a video call with canVideo false shows no button even when canCall is
                // true. The trailing spacer sits inside this branch, so the gap never doubles when
                // the button is hidden.
                if (call.peer != null && (if (call.isVideo) canVideo else canCall)) {
                    // Calls back with the first call's kind, so tapping repeats a video call as
                    // video and a voice call as voice.
                    GoldCircleButton(
                        icon = if (call.isVideo) Icons.Filled.Videocam else Icons.Filled.Call,
                        contentDescription = stringResource(
                            if (call.isVideo) R.string.calls_video_call else R.string.calls_call,
                        ),
                        onClick = { onCall(call.isVideo) },
                        modifier = Modifier.testTag("calls.call." + name),
                        size = buttonDp,
                        iconSize = avatarGlyph,
                        style = GoldButtonStyle.Tinted,
                    )
                    Spacer(Modifier.width(6.dp))
                }

                Box {
                    // Fixed hit box without an indication.
                    val menuSource = remember { MutableInteractionSource() }
                    // The accessibility click label is read here, in the composable scope, because
                    // stringResource cannot be called inside the onClick lambda.
                    val actionLabel = stringResource(R.string.a11y_more)
                    // A 36 × 44 dp tap target with no ripple. It plays a haptic tap and then sets
                    // the same menuOpen state that long-click sets.
                    Box(
                        modifier = Modifier
                            .size(width = 36.dp, height = 44.dp)
                            .testTag("calls.menu." + name)
                            .clickable(
                                interactionSource = menuSource,
                                indication = null,
                                role = Role.Button,
                                onClickLabel = actionLabel,
                                onClick = {
                                    FalconHaptics.tap(haptics)
                                    menuOpen = true
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // No content description, because the enclosing clickable already carries
                        // the Button role and the click label.
                        Icon(
                            Icons.Filled.MoreVert, null,
                            tint = c.chatsTextSecondary, modifier = Modifier.size(24.dp),
                        )
                    }
                    // The menu header joins the full status and time with a comma. The call,
                    // message, profile, favourite and remove callbacks pass through unchanged.
                    CallMenu(
                        expanded = menuOpen,
                        onDismiss = { menuOpen = false },
                        details = "$statusFull, $time",
                        hasPeer = call.peer != null,
                        canCall = canCall,
                        canVideo = canVideo,
                        favorite = favorite,
                        onCall = onCall,
                        onOpen = onOpen,
                        onProfile = onProfile,
                        onToggleFavorite = onToggleFavorite,
                        onRemove = onRemove,
                    )
                }
            }
        }
    }
}

/**
 * Status line, picked by available width: full status on one line, then the short status
 * on one line, then status over time, and finally the truncated two-line form.
 */
@Composable
private fun CallSubtitle(
    call: CallItem, statusFull: String, statusShort: String, time: String,
) {
    val c = Falcon.colors
    // A missed incoming call overrides the direction. It gets its own icon and the missed colour,
    // even when outgoing would otherwise apply.
    val missed = call.missedIncoming
    val dirColor = if (missed) c.chatsMissed else c.chatsTextSecondary
    val dirIcon = when {
        missed -> Icons.AutoMirrored.Filled.PhoneCallback
        call.outgoing -> Icons.Filled.NorthEast
        else -> Icons.Filled.SouthWest
    }
    // The candidates go from widest to most compact. Only the last one ellipsizes, so the earlier
    // forms clip the status instead of showing an ellipsis.
    FitFirst(
        { SubtitleLine(dirIcon, statusFull, time, dirColor, truncates = false) }, // ideal: whole on one line
        { SubtitleLine(dirIcon, statusShort, time, dirColor, truncates = false) }, // short status
        { SubtitleStack(dirIcon, statusShort, time, dirColor, truncates = false) }, // status + time in two lines
        { SubtitleStack(dirIcon, statusShort, time, dirColor, truncates = true) }, // no room — truncate
    )
}

/** Status and time on one line. */
@Composable
private fun SubtitleLine(
    dirIcon: ImageVector, status: String, time: String, dirColor: Color, truncates: Boolean,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The direction icon has no content description, since it is decorative next to the status
        // text.
        Icon(dirIcon, null, modifier = Modifier.size(14.dp), tint = dirColor)
        StatusText(status, dirColor, truncates)
        // On one line the time is set off with a middle dot. The stacked form shows the time alone
        // on its own line.
        TimeText("· $time", dirColor)
    }
}

/** Status row with the time below it. */
@Composable
private fun SubtitleStack(
    dirIcon: ImageVector, status: String, time: String, dirColor: Color, truncates: Boolean,
) {
    // Takes two lines, with the icon and status on top and the time 2 dp below.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(dirIcon, null, modifier = Modifier.size(14.dp), tint = dirColor)
            StatusText(status, dirColor, truncates)
        }
        // The time is passed without the dot separator, since it sits on its own line here.
        TimeText(time, dirColor)
    }
}

/** Single-line status; ellipsized only when [truncates], clipped otherwise. */
@Composable
private fun StatusText(text: String, dirColor: Color, truncates: Boolean) {
    // softWrap false keeps the status on one line. The overflow mode alone decides whether excess
    // text is cut off or ends in an ellipsis.
    Text(
        text, color = dirColor, style = FalconType.subheadline,
        maxLines = 1, overflow = if (truncates) TextOverflow.Ellipsis else TextOverflow.Clip,
        softWrap = false,
    )
}

/**
 * Time text in tabular figures, so changing digits keep a constant width. It never wraps.
 */
@Composable
private fun TimeText(text: String, dirColor: Color) {
    Text(
        text, color = dirColor,
        style = FalconType.subheadline.copy(fontFeatureSettings = "tnum"),
        maxLines = 1, softWrap = false,
    )
}

/** The ⋮ overflow menu of a call row. */
@Composable
private fun CallMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    details: String,
    hasPeer: Boolean,
    canCall: Boolean,
    canVideo: Boolean,
    favorite: Boolean,
    onCall: (video: Boolean) -> Unit,
    onOpen: () -> Unit,
    onProfile: () -> Unit,
    onToggleFavorite: () -> Unit,
    onRemove: () -> Unit,
) {
    val c = Falcon.colors
    // Shown only while expanded is true. Dismissal goes back to the row through onDismiss, which
    // resets menuOpen.
    FalconMenu(expanded, onDismiss) {
        // Status + time as the menu header.
        Text(
            text = details, style = FalconType.footnote,
            color = c.chatsTextSecondary,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Without a peer only removal is offered.
        if (hasPeer) {
            // Separates the header from the call and contact actions, which appear only when a
            // peer exists.
            FalconMenuSection()
            // Voice and video items are gated on their own flags, independently of the kind of the
            // last call.
            if (canCall) {
                FalconMenuItem(
                    stringResource(R.string.calls_voice_call),
                    Icons.Outlined.Call,
                    { onDismiss(); onCall(false) },
                )
            }
            if (canVideo) {
                FalconMenuItem(
                    stringResource(R.string.calls_video_call),
                    Icons.Outlined.Videocam,
                    { onDismiss(); onCall(true) },
                )
            }
            // Message runs onOpen, the same action as tapping the row itself.
            FalconMenuItem(
                stringResource(R.string.calls_menu_message),
                Icons.AutoMirrored.Outlined.Chat,
                { onDismiss(); onOpen() },
            )
            FalconMenuItem(
                stringResource(R.string.calls_menu_profile),
                Icons.Outlined.AccountCircle,
                { onDismiss(); onProfile() },
            )
            // Favourite toggle: shown when the peer can be called or already is a favourite.
            if (canCall || canVideo || favorite) {
                // A current favourite gets "remove" with the slashed-star icon; otherwise it gets
                // "add" with an outlined star.
                FalconMenuItem(
                    stringResource(
                        if (favorite) R.string.calls_menu_favorite_remove
                        else R.string.calls_menu_favorite_add,
                    ),
                    if (favorite) starSlash else Icons.Outlined.StarBorder,
                    { onDismiss(); onToggleFavorite() },
                )
            }
        }
        // Destructive action in its own section.
        FalconMenuSection()
        // Always present, even without a peer. It ends the menu in its own section and runs the
        // same onRemove as the swipe action.
        FalconMenuItem(
            stringResource(R.string.calls_menu_delete),
            Icons.Outlined.Delete,
            { onDismiss(); onRemove() },
            destructive = true,
        )
    }
}

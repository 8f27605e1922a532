package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.Poll
import org.lorvavex.app.data.PollOption
import org.lorvavex.app.design.Falcon

/**
 * A poll drawn as a voting card in a chat bubble. Each option is a tappable row
 * filled to its vote share; a tap votes for that option. The anonymity and
 * single/multiple-choice mode are spelled out up front. Results show once this
 * device has voted or the poll is closed, and on a public poll the voters are
 * named below each option.
 */
@Composable
fun PollBubble(
    question: String,
    poll: Poll,
    mine: Boolean,
    canClose: Boolean,
    touch: BubbleTouch,
    /** This device's id; marks "You" among [PollOption.voters]. */
    myId: String? = null,
    /** Resolves a voter id to a display name, or null for an unknown id. */
    memberName: (String) -> String? = { null },
    onVote: (String) -> Unit,
    onClose: () -> Unit,
) {
    val colors = Falcon.colors
    // In this device's own bubble, every colour is drawn as a tint of onAccent.
    val primary = if (mine) colors.onAccent else colors.textPrimary
    val secondary = if (mine) colors.onAccent.copy(alpha = .75f) else colors.textSecondary
    val chosen = if (mine) colors.onAccent else colors.accent
    val barTrack = if (mine) colors.onAccent.copy(alpha = .14f) else colors.textSecondary.copy(alpha = .07f)

    // Results show once this device has voted or the poll is closed.
    val revealed = poll.didVote || poll.closed

    Column(Modifier.widthIn(max = 300.dp).padding(vertical = 4.dp)) {
        Text(question, color = primary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(
            subtitle(poll),
            color = secondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
        )

        poll.options.forEach { option ->
            val fraction = poll.share(option)
            OptionRow(
                option = option,
                fraction = fraction,
                multiple = poll.multiple,
                revealed = revealed,
                enabled = !poll.closed,
                primary = primary,
                secondary = secondary,
                chosen = chosen,
                track = barTrack,
                fill = barFill(mine, option, colors.onAccent, colors.accent, colors.textSecondary),
                touch = touch,
                onClick = { onVote(option.id) },
            )
            // On a public poll the share is qualified by who voted for it.
            if (revealed && !poll.anonymous) {
                // A null result draws no voter line for this option.
                voters(option.voters, myId, memberName)?.let { names ->
                    Text(
                        names,
                        color = secondary,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 10.dp, top = 3.dp),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                votes(poll.total),
                color = secondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f, fill = false),
            )
            // The weighted spacer pushes the close action to the end. Because the vote count uses
            // fill = false, it stays only as wide as its text.
            Spacer(Modifier.weight(1f))
            // The close action only appears when closing is allowed and the poll is still open.
            if (canClose && !poll.closed) {
                Text(
                    stringResource(R.string.poll_close_action),
                    color = chosen,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .bubbleClickable(touch, onClick = onClose)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/** A single selectable option with a filled share bar behind its label. */
@Composable
private fun OptionRow(
    option: PollOption,
    fraction: Float,
    multiple: Boolean,
    revealed: Boolean,
    enabled: Boolean,
    primary: Color,
    secondary: Color,
    chosen: Color,
    track: Color,
    fill: Color,
    touch: BubbleTouch,
    onClick: () -> Unit,
) {
    // Clipping comes before the background and click handling so both the track and the touch
    // feedback keep the rounded corners. Taps are ignored once the poll is closed.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(9.dp))
            .background(track)
            .bubbleClickable(touch, enabled = enabled, onClick = onClick),
    ) {
        if (revealed) {
            // The filled bar grows from the left to the option's share.
            Box(Modifier.matchParentSize()) {
                // fillMaxWidth only accepts fractions from 0 to 1, so the share is clamped before
                // it is used for the bar width.
                Box(Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceIn(0f, 1f)).background(fill))
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A radio/checkbox mark makes the single-vs-multiple rule explicit per row.
            Text(mark(option, multiple), color = if (option.mine) chosen else secondary, fontSize = 15.sp)
            Spacer(Modifier.width(10.dp))
            Text(option.text, color = primary, fontSize = 15.sp, modifier = Modifier.weight(1f))
            if (revealed) {
                // Rounded per option, so the percentages can miss 100 in total. For example, three
                // equal shares of 1/3 each show 33%, adding up to 99%.
                Text("${Math.round(100f * fraction)}%", color = secondary, fontSize = 13.sp)
            }
        }
    }
}

/** How many voter names to show before collapsing the rest. */
private const val VOTERS_SHOWN = 3

/**
 * The voters of an option rendered for display, or null when there are none to show.
 * "You" leads when this device voted, other voters follow in list order, and anyone
 * we can't name is dropped. Beyond [VOTERS_SHOWN] names, the remaining voters are
 * counted instead of listed.
 */
@Composable
private fun voters(
    voters: List<String>,
    myId: String?,
    memberName: (String) -> String?,
): String? {
    if (voters.isEmpty()) return null
    // Duplicate ids count as one voter, both for the "You" check and for the remainder count.
    val unique = voters.distinct()
    // A null id never matches, so "You" only appears when this device's id is known and present.
    val mine = myId != null && unique.contains(myId)

    val names = buildList {
        if (mine) add(stringResource(R.string.poll_you))
        unique
            .filter { it != myId }
            .mapNotNull { memberName(it)?.takeIf(String::isNotBlank) }
            .forEach(::add)
    }
    // With no "You" and every other voter unnamed, nothing is shown even though votes exist.
    if (names.isEmpty()) return null

    val shown = names.take(VOTERS_SHOWN)
    // The remainder counts every distinct voter, including ones dropped for having no name, so
    // unnamed voters still show up in the count. For example, 6 distinct ids with "You" plus 3
    // named and 2 unnamed shows 3 names and "2 more" (6 − 3 = 3 more, in fact, since the count
    // uses all ids).
    val more = unique.size - shown.size
    val joined = shown.joinToString(", ")
    return if (more > 0) stringResource(R.string.poll_voters_more, joined, more) else joined
}

/** Selected: a checked box for multiple choice, a filled radio for single. */
private fun mark(option: PollOption, multiple: Boolean): String = when {
    // A selected mark is checked first, so multiple choice only decides between the box and the
    // radio styles.
    option.mine && multiple -> "☑"
    option.mine -> "◉"
    multiple -> "☐"
    else -> "○"
}

/** The rules a voter needs before they commit, in one quiet line. */
@Composable
@ReadOnlyComposable
private fun subtitle(poll: Poll): String = stringResource(when {
    // A closed poll shows only its closed state, not its anonymity or choice mode.
    poll.closed -> R.string.poll_closed
    poll.anonymous && poll.multiple -> R.string.poll_anonymous_multiple
    poll.anonymous -> R.string.poll_anonymous
    poll.multiple -> R.string.poll_public_multiple
    else -> R.string.poll_public
})

/** The filled share behind an option, brighter once this device voted it. */
private fun barFill(
    mine: Boolean,
    option: PollOption,
    onAccent: Color,
    accent: Color,
    secondary: Color,
): Color = if (mine) {
    // In this device's own bubble, the options this device chose get a bar twice as strong, 0.32
    // against 0.16.
    onAccent.copy(alpha = if (option.mine) .32f else .16f)
} else {
    if (option.mine) accent.copy(alpha = .30f) else secondary.copy(alpha = .14f)
}

/** "No votes" / "1 vote" / "N votes". */
@Composable
@ReadOnlyComposable
private fun votes(total: Int): String =
    if (total == 0) stringResource(R.string.poll_no_votes)
    else pluralStringResource(R.plurals.plural_votes, total, total)

/*
 * Holds the emoji palette as titled sections and shows it as a grid in a bottom sheet. It also
 * measures whether a message is made only of emoji, so the message can be drawn large.
 * emojiCatalog is built once from space-separated strings. EmojiSheet lays out each section as a
 * full-width header followed by tappable square cells. emojiOnlyCount walks the text grapheme by
 * grapheme, using isEmoji on each grapheme's first code point, and bigEmojiSize turns that count
 * into a font size.
 */
package org.lorvavex.app.ui.chat

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon

/** One titled group of the emoji palette. */
class EmojiSection(@StringRes val titleRes: Int, val emoji: List<String>)

/**
 * Splits on single spaces, so the emoji in each string must be separated by exactly one space. A
 * double or trailing space would yield an empty entry.
 */
private fun section(@StringRes title: Int, text: String) = EmojiSection(title, text.split(' '))

/** The emoji palette shown by the reaction panel, the emoji sheet and the emoji avatar picker. */
val emojiCatalog: List<EmojiSection> = listOf(
    section(R.string.emoji_smileys, "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😋 😛 😜 🤪 🤨 🧐 🤓 😎 🤩 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 🥵 🥶 😱 😨 😰 😥 😓 🤗 🤔 🤭 🤫 🤥 😶 😐 😑 😬 🙄 😯 😦 😧 😮 😲 🥱 😴 🤤 😪 😵 🤐 🥴 🤢 🤮 🤧 😷 🤒 🤕 🤑 🤠 😈 👿 👻 💀 🤡 💩 🤖"),
    section(R.string.emoji_gestures, "👍 👎 👌 🤌 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 ☝️ ✋ 🤚 🖐️ 🖖 👋 👏 🙌 👐 🤲 🤝 🙏 ✍️ 💪 🫶 ❤️ 🧡 💛 💚 💙 💜 🖤 🤍 💔 ❤️‍🔥 💯 💥 🔥 ✨ ⭐ 🎉"),
    section(R.string.emoji_nature, "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦄 🐝 🦋 🐢 🐍 🐙 🐬 🐳 🌵 🌲 🌴 🌱 🍀 🍁 🌷 🌹 🌻 🌞 🌙 ⚡ ❄️ ☃️ 🌈 ☔"),
    section(R.string.emoji_food, "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🥑 🥦 🌽 🥕 🥐 🍞 🧀 🍳 🥓 🍔 🍟 🍕 🌭 🌮 🍣 🍜 🍩 🍪 🎂 🍰 🍫 🍿 ☕ 🍵 🍺 🍷 🥂"),
    section(R.string.emoji_activities, "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏓 🏸 🥊 ⛳ 🎿 🏂 🏊 🚴 🏆 🥇 🎮 🎲 🎯 🎳 🎸 🎹 🎺 🎻 🎤 🎧 🎬 🎨"),
    section(R.string.emoji_objects, "🚗 🚕 🚌 🚓 🚑 🚒 🚲 🛵 ✈️ 🚀 🚢 🏠 🏢 ⌚ 📱 💻 ⌨️ 🖥️ 📷 📺 💡 🔦 📚 ✏️ 📌 📎 ✂️ 🔒 🔑 🎁 🎈 💰 💎 ⏰"),
    section(R.string.emoji_symbols, "✅ ❌ ❓ ❗ ‼️ ⚠️ 🚫 ⛔ ♻️ 🔞 🆗 🆕 🆒 🔝 🔴 🟠 🟡 🟢 🔵 🟣 ⚫ ⚪ ➕ ➖ ➗ ✖️ 💤 🎵 🔔 🔕"),
)

/** A bottom sheet of the whole emoji palette; picking one hands it to [onPick]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmojiSheet(title: String, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Falcon.colors.surface) {
        Text(
            title,
            color = Falcon.colors.textPrimary,
            style = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        // Columns come from how many 44 dp cells fit the width. Height is capped at 420 dp, and
        // the grid scrolls within that.
        LazyVerticalGrid(
            GridCells.Adaptive(44.dp),
            Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(horizontal = 8.dp).testTag("emoji.sheet"),
        ) {
            for (section in emojiCatalog) {
                // The header spans maxLineSpan, so each section title takes a whole row and its
                // emoji start on a fresh row.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        stringResource(section.titleRes),
                        color = Falcon.colors.textTertiary,
                        style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        modifier = Modifier.padding(start = 6.dp, top = 8.dp, bottom = 4.dp),
                    )
                }
                // Cells are generated by index over the section's list, one per emoji.
                items(section.emoji.size) { index ->
                    val emoji = section.emoji[index]
                    // A tap only passes the emoji to onPick; the sheet does not close itself, so
                    // closing is up to the caller.
                    Box(Modifier.aspectRatio(1f).clickable { onPick(emoji) }, contentAlignment = Alignment.Center) {
                        Text(emoji, style = TextStyle(fontSize = 26.sp))
                    }
                }
            }
        }
    }
}

/**
 * How many emoji [text] holds when it holds nothing else (whitespace aside); 0 when it holds any
 * other character. Each emoji is one grapheme, modifiers and joiners included.
 */
fun emojiOnlyCount(text: String): Int {
    // The character instance splits text into user-perceived characters, so an emoji made of
    // several code points (a base plus a modifier or joiner sequence) counts once.
    val it = java.text.BreakIterator.getCharacterInstance()
    it.setText(text)
    var count = 0
    var start = it.first()
    var end = it.next()
    while (end != java.text.BreakIterator.DONE) {
        val cluster = text.substring(start, end)
        // Whitespace clusters are skipped rather than counted or rejected, so two emoji separated
        // by a space give 2.
        if (cluster.isNotBlank()) {
            // Only the cluster's first code point is tested. The first cluster that fails makes
            // the whole result 0, e.g. "ok" followed by an emoji gives 0.
            if (!isEmoji(cluster.codePointAt(0))) return 0
            count++
        }
        start = end
        end = it.next()
    }
    // Empty or all-whitespace text loops without counting and returns 0.
    return count
}

/**
 * True only for code points in this fixed set of ranges and single values. Letters, digits and
 * punctuation outside them are false.
 */
private fun isEmoji(cp: Int): Boolean =
    cp in 0x1F000..0x1FAFF || cp in 0x2600..0x27BF || cp in 0x2300..0x23FF || cp in 0x2B00..0x2BFF ||
        cp in 0x1F1E6..0x1F1FF || cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 ||
        cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299

/** The font size (sp) of an emoji-only message of [count] emoji: big for one to three, else null. */
fun bigEmojiSize(count: Int): Float? = when (count) {
    // Size shrinks as the count grows: 1 gives 48, 2 gives 40, 3 gives 34. A count of 0 (not
    // emoji-only) or of 4 and up falls to null.
    1 -> 48f
    2 -> 40f
    3 -> 34f
    else -> null
}

/*
 * Renders a full-screen friend picker for story audience lists, with a title bar, a search field,
 * a hint row showing the selected count, and a scrollable list of checkable friend rows. The
 * caller owns the selection: StoryFriendPicker only reads `checked` and reports taps to onToggle
 * with the friend's id, so a row changes only after the caller passes a new set back. Friends are
 * sorted once per list instance, then filtered by the local search text, and PickerRow draws each
 * match. Passing onSave switches the bar into a save mode with a Done action, and `saving` swaps
 * Done for a spinner.
 */
package org.lorvavex.app.ui.stories.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.Collator
import java.util.Locale
import org.lorvavex.app.R
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.SearchPill

// Экран выбора друзей: «Кроме» / «Выбранные» / «Близкие». Поиск и отметки.
@Composable
fun StoryFriendPicker(
    kind: StoryPickerKind,
    friends: List<UserPresence>,
    loading: Boolean,
    checked: Set<String>,
    onToggle: (String) -> Unit,
    onBack: () -> Unit,
    onSave: (() -> Unit)? = null,
    saving: Boolean = false,
) {
    val colors = Falcon.colors
    // The search text is held with remember only, so it resets to empty when the picker leaves
    // composition and does not come from the caller.
    var query by remember { mutableStateOf("") }
    // The sort runs again only when a different `friends` list arrives, not on each keystroke. The
    // key is displayName, or username when displayName is blank. Collator uses the default locale,
    // so "émile" sorts between "adam" and "zoe" instead of after "z", as a plain String comparison
    // would put it.
    val sorted = remember(friends) {
        val collator = Collator.getInstance()
        friends.sortedWith { a, b ->
            collator.compare(a.displayName.ifBlank { a.username }, b.displayName.ifBlank { b.username })
        }
    }
    // Matching is a case-insensitive substring test on displayName or username, after trimming the
    // query and dropping one leading "@". For example, "  @Ann " becomes "ann", which matches
    // username "annabel" and display name "Joanna". A query of only "@" or spaces becomes empty
    // and shows the full sorted list. A blank displayName never matches, but its username still
    // can.
    val filtered = remember(sorted, query) {
        val q = query.trim().removePrefix("@").lowercase(Locale.ROOT)
        if (q.isEmpty()) sorted else sorted.filter {
            it.displayName.lowercase(Locale.ROOT).contains(q) ||
                it.username.lowercase(Locale.ROOT).contains(q)
        }
    }

    Column(Modifier.fillMaxSize().background(colors.chatsModal)) {
        // Each StoryPickerKind picks its own title string, and the hint row below maps the kinds
        // the same way.
        CenteredTitleBar(
            title = stringResource(
                when (kind) {
                    StoryPickerKind.Except -> R.string.stories_pick_except
                    StoryPickerKind.Close -> R.string.stories_audience_close
                    StoryPickerKind.Selected -> R.string.stories_audience_selected
                }
            ),
            leading = {
                // С onSave (режим публикации) кнопка подписана «Отмена», иначе «Назад».
                Text(
                    text = stringResource(
                        if (onSave != null) R.string.stories_publish_cancel else R.string.stories_editor_back
                    ),
                    color = colors.chatsGoldText,
                    style = FalconType.body,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable(enabled = !saving, onClick = onBack)
                        .padding(horizontal = 8.dp, vertical = 6.dp)
                )
            },
            trailing = {
                if (onSave != null) {
                    // While saving, Done is replaced by the spinner, so onSave cannot fire twice.
                    // The leading button is also disabled by `!saving`, so the user cannot leave
                    // in the middle of a save.
                    if (saving) {
                        CircularProgressIndicator(
                            color = colors.chatsGold,
                            strokeWidth = 2.dp,
                            modifier = Modifier.size(18.dp)
                        )
                    } else {
                        // Done appears only when onSave is non-null, and tapping it calls onSave
                        // directly with no check of the selection.
                        Text(
                            text = stringResource(R.string.stories_editor_done),
                            color = colors.chatsGoldText,
                            style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                            maxLines = 1,
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable(onClick = onSave)
                                .padding(horizontal = 8.dp, vertical = 6.dp)
                        )
                    }
                }
            },
            sideWidth = 104.dp,
            titleStyle = FalconType.headline
        )

        // Each edit writes to query, which makes `filtered` recompute against the already sorted
        // list. The testTag is the handle UI tests use to find this field.
        SearchPill(
            value = query,
            onValueChange = { query = it },
            placeholder = stringResource(R.string.stories_pick_search),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            testTag = "stories.pick.search",
            height = 46.dp
        )

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) makes the hint take all the spare width and wrap there, which keeps the
            // count pinned to the right edge.
            Text(
                text = stringResource(
                    when (kind) {
                        StoryPickerKind.Except -> R.string.stories_pick_except_hint
                        StoryPickerKind.Close -> R.string.stories_pick_close_hint
                        StoryPickerKind.Selected -> R.string.stories_pick_selected_hint
                    }
                ),
                color = colors.chatsTextSecondary,
                style = FalconType.footnote,
                modifier = Modifier.weight(1f)
            )
            // The count is checked.size, so it includes selected ids hidden by the current search
            // and ids that are not in `friends` at all.
            if (checked.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.stories_pick_count, checked.size),
                    color = colors.chatsGoldText,
                    style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold)
                )
            }
        }

        when {
            // The spinner shows only while loading with no friends yet. During a reload of a
            // non-empty list, the old rows stay visible. This branch must come before the empty
            // check, or a first load would briefly show the "no friends" message.
            loading && friends.isEmpty() -> Box(
                Modifier.fillMaxWidth().padding(top = 56.dp),
                contentAlignment = Alignment.TopCenter
            ) { CircularProgressIndicator(color = colors.chatsGold) }
            filtered.isEmpty() -> Column(
                Modifier.fillMaxWidth().padding(top = 56.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // An empty `friends` list gets the group icon and the "none" text. A non-empty
                // list with no search matches gets the search icon and the "not found" text.
                Icon(
                    imageVector = if (friends.isEmpty()) Icons.Filled.Group else Icons.Filled.Search,
                    contentDescription = null,
                    tint = colors.chatsGold.copy(alpha = 0.7f),
                    modifier = Modifier.size(34.dp)
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(
                        if (friends.isEmpty()) R.string.stories_pick_none
                        else R.string.stories_pick_not_found
                    ),
                    color = colors.chatsTextSecondary,
                    style = FalconType.subheadline,
                    textAlign = TextAlign.Center
                )
            }
            else -> CapFontScale(1.94f) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp)
                ) {
                    // Rows are keyed by presence.id, so each row keeps its identity as the filter
                    // changes. LazyColumn rejects duplicate keys, so ids in `friends` must be
                    // unique. The checked state is a set lookup by the same id that onToggle
                    // receives.
                    items(filtered, key = { it.id }) { presence ->
                        PickerRow(
                            presence = presence,
                            checked = presence.id in checked,
                            onClick = { onToggle(presence.id) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerRow(presence: UserPresence, checked: Boolean, onClick: () -> Unit) {
    val colors = Falcon.colors
    // clickable comes before padding, so the padded area is also tappable and shows the press
    // feedback.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The avatar name uses the same blank-displayName fallback as the sort key and the title
        // line, so all three stay consistent.
        Avatar(
            id = presence.id,
            name = presence.displayName.ifBlank { presence.username },
            path = presence.avatar,
            size = 44.dp
        )
        // The divider inset is built from these sizes: 14dp row padding + 44dp avatar + 12dp
        // spacer = 70dp, which lines it up with the text column. If any of these change, the
        // divider's start padding must change too.
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the names all remaining width and caps each at one line, which keeps
        // the check circle at a fixed right position.
        Column(Modifier.weight(1f)) {
            Text(
                text = presence.displayName.ifBlank { presence.username },
                color = colors.chatsText,
                style = FalconType.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1
            )
            // The username is shown with "@", which matches the search that strips a leading "@"
            // before comparing.
            Text(
                text = "@${presence.username}",
                color = colors.chatsTextSecondary,
                style = FalconType.footnote,
                maxLines = 1
            )
        }
        Spacer(Modifier.width(10.dp))
        // Чекбокс: кружок с градиентом и галкой либо пустой контурный.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(CircleShape)
                .then(
                    if (checked) Modifier.background(colors.accentGradient)
                    else Modifier.border(1.5.dp, colors.chatsTextSecondary.copy(alpha = 0.55f), CircleShape)
                ),
            contentAlignment = Alignment.Center
        ) {
            // The check icon is drawn only when selected. The unselected state is just the
            // outlined circle from the border above.
            if (checked) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    tint = colors.onAccent,
                    modifier = Modifier.size(11.dp)
                )
            }
        }
    }
    // Тонкая линия-разделитель с отступом слева на ширину аватара.
    Box(
        Modifier
            .padding(start = 44.dp + 12.dp + 14.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(colors.chatsDivider)
    )
}

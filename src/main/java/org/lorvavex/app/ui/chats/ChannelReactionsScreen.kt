/*
 * Builds a Compose screen that edits a channel's reaction settings: whether reactions are on,
 * which emoji are allowed, and a cap on reaction kinds. The chat is fetched with the API when the
 * screen opens. On the first composition that has a chat, its values are copied into local editor
 * state. A baseline of the same values is saved at that point, and comparing the current values
 * with it gives the dirty flag. That flag drives the save button, the back handling and the leave
 * dialog. Saving sends the values with setChannelReactions and then leaves the screen.
 * ReactionGrid draws the palette and any custom emoji in fixed-width rows, with a field below it
 * for adding one emoji at a time, and it compares emoji through ChannelReactionRules.norm.
 */
package org.lorvavex.app.ui.chats

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.ApiException
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelReactionRules
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.RecentReactions
import org.lorvavex.app.data.serverCode
import org.lorvavex.app.data.setChannelReactions
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.ServerText
import org.lorvavex.app.design.fixedSp
import org.lorvavex.app.ui.common.CapsuleButton
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.FalconSlider
import org.lorvavex.app.ui.common.Notices

/**
 * Takes a preloaded chat so it can render before the fetch returns. onSaved runs before onBack
 * after a successful save. onBack is the only exit, and it runs either directly or after the leave
 * dialog.
 */
@Composable
@Suppress("LongMethod", "LongParameterList")
fun ChannelReactionsScreen(
    app: AppContainer,
    chatId: String,
    initial: Chat?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cfg = ChannelsFeature.channelReactions
    // The configured reaction set is the palette, and RecentReactions.FILL takes its place when
    // the set is empty. The list is remembered per cfg, so it stays the same object across
    // recompositions.
    val currentList = remember(cfg) { cfg.set.ifEmpty { RecentReactions.FILL } }
    // Upper bound for the slider and for any loaded value. For example, a configured 20 becomes 11
    // and a configured 0 becomes 1.
    val hardLimit = cfg.maxKinds.coerceIn(1, 11)

    // The preloaded chat is used only when its id matches chatId. Otherwise the state starts as
    // null and the spinner shows until the fetch finishes.
    val chat = remember(chatId) { mutableStateOf(initial?.takeIf { it.id == chatId }) }
    val loadFailed = remember { mutableStateOf(false) }
    // While false, the next composition copies the loaded chat into enabled, selected, extras and
    // maxKinds. The load effect resets it to false to request a re-seed.
    val seeded = remember(chatId) { mutableStateOf(false) }
    val enabled = remember(chatId) { mutableStateOf(true) }
    val selected = remember(chatId) { mutableStateOf(emptySet<String>()) }
    val extras = remember(chatId) { mutableStateOf(emptyList<String>()) }
    // This 11 is only a placeholder until seeding, which replaces it with the chat's clamped
    // value.
    val maxKinds = remember(chatId) { mutableIntStateOf(11) }
    // Holds the last saved values as (enabled, allowed list, max kinds), built with the same
    // allowedToSend call as the live values so the two compare equal. It stays null until seeding,
    // which keeps isDirty false while nothing is loaded.
    val baseline = remember(chatId) { mutableStateOf<Triple<Boolean, List<String>?, Int>?>(null) }
    // These two flags are not keyed by chatId, so a change of chatId keeps their current values.
    val saving = remember { mutableStateOf(false) }
    val confirmLeave = remember { mutableStateOf(false) }

    // تحميل القناة؛ إعادة البذر فقط إن لم تكن هناك تعديلات غير محفوظة
    LaunchedEffect(chatId) {
        // runCatching turns any thrown exception from the fetch into the failure branch, so a
        // network error never escapes the effect.
        runCatching { app.api.chat(chatId) }
            .onSuccess {
                // Marks the user as mid-edit when a baseline exists and the live values differ
                // from it. In that case the fresh chat is stored but the edits are kept. Otherwise
                // seeded is cleared, and the next composition overwrites the editor state from the
                // server copy.
                val busy = baseline.value != null && baseline.value != Triple(
                    enabled.value,
                    ChannelReactionRules.allowedToSend(currentList, extras.value, selected.value),
                    maxKinds.intValue,
                )
                chat.value = it
                loadFailed.value = false
                if (!busy) seeded.value = false
            }
            .onFailure { if (chat.value == null) loadFailed.value = true }
    }
    // Seeding runs directly in composition. The seeded flag makes it run once per load, so writing
    // state here does not loop recompositions.
    chat.value?.let { loaded ->
        if (!seeded.value) {
            // Returns a pair: first is the initially selected set and second is the custom extras
            // list. The extras are emoji the chat allows that are not in the palette, as the later
            // rendering of extras beside currentList shows.
            val seed = ChannelReactionRules.initialChoice(
                currentList,
                loaded.allowedReactions ?: emptyList(),
            )
            enabled.value = loaded.reactionsEnabled
            selected.value = seed.first
            extras.value = seed.second
            // Clamped so the slider value always lies in 1..hardLimit. With hardLimit 11, a server
            // value of 0 becomes 1 and 15 becomes 11.
            val loadedMax = loaded.maxReactionKinds.coerceIn(1, hardLimit)
            maxKinds.intValue = loadedMax
            // Built from the seed itself, so isDirty is false right after seeding until the user
            // changes something.
            baseline.value = Triple(
                loaded.reactionsEnabled,
                ChannelReactionRules.allowedToSend(currentList, seed.second, seed.first),
                loadedMax,
            )
            seeded.value = true
        }
    }

    // Recomputed on every composition from palette, extras and selection. This same list is both
    // sent on save and compared against the baseline.
    val allowed = ChannelReactionRules.allowedToSend(currentList, extras.value, selected.value)
    // Only an enabled channel needs a selection. With reactions off, an empty selection is allowed
    // and saving is not blocked.
    val noneChosen = enabled.value && selected.value.isEmpty()
    val isDirty = baseline.value != null &&
        baseline.value != Triple(enabled.value, allowed, maxKinds.intValue)

    // System back is intercepted only while there are unsaved changes. A clean screen lets back
    // fall through to the normal navigation.
    BackHandler(enabled = isDirty) { confirmLeave.value = true }

    /** حفظ الإعدادات ثم العودة عند النجاح */
    fun save() {
        // Blocks a second save while one is running and blocks saving an enabled channel that has
        // no emoji chosen.
        if (saving.value || noneChosen) return
        saving.value = true
        scope.launch {
            runCatching {
                // allowed is the value captured when save was defined during composition. enabled
                // and maxKinds are read from state when the coroutine runs.
                app.api.setChannelReactions(chatId, enabled.value, allowed, maxKinds.intValue)
            }.onSuccess { d ->
                chat.value = chat.value?.copy(
                    reactionsEnabled = d.reactionsEnabled,
                    allowedReactions = d.allowedReactions,
                    maxReactionKinds = d.maxReactionKinds,
                )
                // The baseline is reset from the local values, not from the response, so isDirty
                // turns false before onBack runs.
                baseline.value = Triple(enabled.value, allowed, maxKinds.intValue)
                Notices.show(context.getString(R.string.chreact_saved))
                onSaved()
                onBack()
            }.onFailure {
                // A server error code maps to its own text when ServerText knows it. Any other
                // failure falls back to the channel-specific text, with the generic load-failed
                // string as the default.
                Notices.show(
                    ServerText.byCode(context, (it as? ApiException)?.serverCode())
                        ?: it.channelText(context, R.string.chat_load_failed),
                )
            }
            // Reached after both success and failure, which re-enables the controls when the save
            // failed and the screen is still shown.
            saving.value = false
        }
    }

    // Top-bar back uses the same rule as BackHandler: a dirty screen asks first, a clean one
    // leaves.
    fun requestBack() {
        if (isDirty) confirmLeave.value = true else onBack()
    }

    Column(
        Modifier.fillMaxSize().background(c.chatBarBackground)
            .semantics { testTagsAsResourceId = true }
            .testTag("chreact.screen"),
    ) {
        GoldPageBar(title = stringResource(R.string.chreact_title), onBack = ::requestBack)

        val loadedChat = chat.value
        // With no chat yet, the spinner shows until the fetch fails. A failure only replaces it
        // when there was no preloaded chat.
        if (loadedChat == null) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                if (loadFailed.value) {
                    Text(
                        stringResource(R.string.chat_load_failed),
                        color = c.textSecondary,
                        style = FalconType.subheadline,
                    )
                } else {
                    CircularProgressIndicator(color = c.accent, strokeWidth = 2.dp)
                }
            }
        } else {
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).imePadding(),
            ) {
                GoldGap(14.dp)
                GoldCard {
                    AccessToggleRow(
                        title = stringResource(R.string.chreact_enable),
                        checked = enabled.value,
                        onCheckedChange = { enabled.value = it },
                        enabled = !saving.value,
                        testTag = "chreact.enabled",
                    )
                }
                GoldFooter(stringResource(R.string.chreact_enable_hint))

                // The grid and the limit are hidden when reactions are off. Their selected and
                // extras state is kept, so switching back on restores the previous choices.
                if (enabled.value) {
                    Row(Modifier.fillMaxWidth().padding(end = 18.dp), verticalAlignment = Alignment.Bottom) {
                        GoldHeader(stringResource(R.string.chreact_available), Modifier.weight(1f))
                        // Only palette emoji are checked here, compared by normalized form.
                        // Selected extras do not affect whether the label reads select or
                        // deselect.
                        val allOn = currentList.all { emoji ->
                            selected.value.any { ChannelReactionRules.norm(it) == ChannelReactionRules.norm(emoji) }
                        }
                        Text(
                            text = stringResource(
                                if (allOn) R.string.chreact_deselect_all else R.string.chreact_select_all,
                            ),
                            modifier = Modifier
                                .clip(CircleShape)
                                .clickable(role = Role.Button) {
                                    // Select all includes the extras as well as the palette.
                                    // Deselect all empties the whole selection.
                                    selected.value = if (allOn) emptySet() else (currentList + extras.value).toSet()
                                }
                                .padding(horizontal = 10.dp, vertical = 6.dp)
                                .testTag("chreact.selectAll"),
                            color = c.chatsGoldText,
                            style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                    GoldCard {
                        // onToggle removes every selected entry with the same normalized key, or
                        // adds the raw emoji. onAdd appends to extras only when the emoji is in
                        // neither list. It then selects the stored spelling from palette or extras
                        // when one matches, so no second variant of the same emoji enters the set.
                        ReactionGrid(
                            current = currentList,
                            extras = extras.value,
                            chosen = selected.value,
                            onToggle = { emoji ->
                                val key = ChannelReactionRules.norm(emoji)
                                selected.value = if (selected.value.any { ChannelReactionRules.norm(it) == key }) {
                                    selected.value.filterNot { ChannelReactionRules.norm(it) == key }.toSet()
                                } else {
                                    selected.value + emoji
                                }
                            },
                            onAdd = { emoji ->
                                val key = ChannelReactionRules.norm(emoji)
                                val inPalette = currentList.any { ChannelReactionRules.norm(it) == key }
                                val inExtras = extras.value.any { ChannelReactionRules.norm(it) == key }
                                if (!inPalette && !inExtras) extras.value = extras.value + emoji
                                // إضافة مخصّص تختاره فوراً
                                selected.value = selected.value +
                                    ((currentList + extras.value).firstOrNull { ChannelReactionRules.norm(it) == key }
                                        ?: emoji)
                            },
                        )
                    }
                    GoldFooter(stringResource(R.string.chreact_grid_hint))
                    // Shown in the danger color while the save button is disabled for this reason,
                    // so the user can see why.
                    if (noneChosen) {
                        GoldFooter(
                            text = stringResource(R.string.chreact_none_chosen),
                            color = c.danger,
                        )
                    }

                    GoldHeader(stringResource(R.string.chreact_limit_section))
                    GoldCard {
                        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                            // The count is passed both as the plural quantity and as the format
                            // argument.
                            Text(
                                text = pluralStringResource(
                                    R.plurals.chreact_limit_value, maxKinds.intValue, maxKinds.intValue,
                                ),
                                modifier = Modifier.testTag("chreact.limit.value"),
                                color = c.textPrimary,
                                style = FalconType.callout.copy(fontWeight = FontWeight.SemiBold),
                            )
                            Spacer(Modifier.height(6.dp))
                            // The range starts at 1 so zero kinds can never be picked. Its top is
                            // the clamped configured limit.
                            FalconSlider(
                                value = maxKinds.intValue,
                                range = 1..hardLimit,
                                onValue = { maxKinds.intValue = it },
                                label = stringResource(R.string.chreact_limit_section),
                                modifier = Modifier.fillMaxWidth().testTag("chreact.limit"),
                            )
                        }
                    }
                    GoldFooter(stringResource(R.string.chreact_limit_hint))
                }
                GoldGap(24.dp)
            }

            Box(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Enabled only with real changes and a valid selection. busy shows progress while
                // a save is running, and the save function also ignores repeat clicks.
                CapsuleButton(
                    text = stringResource(R.string.chreact_save),
                    onClick = { save() },
                    modifier = Modifier.testTag("chreact.save"),
                    style = CapsuleStyle.PrimaryGradient,
                    enabled = isDirty && !noneChosen,
                    busy = saving.value,
                )
            }
        }
    }

    // The save option saves only when a selection exists. With none chosen it just closes the
    // dialog and stays on the screen. The drop option leaves without saving. Dismissing the dialog
    // only hides it.
    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            title = { Text(stringResource(R.string.chreact_title)) },
            text = null,
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLeave.value = false
                        if (!noneChosen) save()
                    },
                    modifier = Modifier.testTag("chreact.discard.save"),
                ) { Text(stringResource(R.string.chreact_discard_save), color = c.chatsGoldText) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmLeave.value = false
                        onBack()
                    },
                    modifier = Modifier.testTag("chreact.discard.drop"),
                ) { Text(stringResource(R.string.chreact_discard_drop), color = c.danger) }
            },
            containerColor = c.surfaceSecondary,
            modifier = Modifier.testTag("chreact.discard"),
        )
    }
}

/** لوحة الرياكشنات — المختار يتغطّى ذهبياً. */
@Composable
private fun ReactionGrid(
    current: List<String>,
    extras: List<String>,
    chosen: Set<String>,
    onToggle: (String) -> Unit,
    onAdd: (String) -> Unit,
) {
    val c = Falcon.colors
    val config = LocalConfiguration.current
    // Narrow screens of 380dp or less get 7 tiles per row, wider ones get 8.
    val perRow = if (config.screenWidthDp <= 380) 7 else 8
    // Palette and extras are indexed separately in their test tags, so the first extra is tagged
    // chreact.extra.0 whatever the palette size.
    val tiles = current.mapIndexed { i, e -> Triple("chreact.emoji.$i", e, true) } +
        extras.mapIndexed { i, e -> Triple("chreact.extra.$i", e, false) }
    // شبكة بلا FlowRow: صفوف بعدد ثابت + خانة إضافة مخصّص
    Column(
        Modifier.fillMaxWidth().padding(8.dp).testTag("chreact.grid"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // For example, 18 tiles at 8 per row give rows of 8, 8 and 2, and the last row gets 6
        // spacers after its tiles.
        tiles.chunked(perRow).forEach { chunk ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                chunk.forEach { (tag, emoji, _) ->
                    val key = ChannelReactionRules.norm(emoji)
                    // Compared by normalized form, so a differently written selected variant still
                    // lights the tile.
                    val isOn = chosen.any { ChannelReactionRules.norm(it) == key }
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .then(
                                if (isOn) {
                                    Modifier
                                        .border(1.5.dp, c.chatsGold, CircleShape)
                                        .background(c.chatsGold.copy(alpha = 0.1f))
                                } else {
                                    Modifier
                                },
                            )
                            .clickable(role = Role.Checkbox) { onToggle(emoji) }
                            .semantics {
                                contentDescription = emoji
                                selected = isOn
                            }
                            .testTag(tag),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = emoji,
                            modifier = Modifier.alpha(if (isOn) 1f else 0.35f),
                            style = TextStyle(
                                fontSize = fixedSp(24f),
                            ),
                        )
                    }
                }
                // صف ناقص — خانات فارغة تحفظ عرض الخانات
                repeat(perRow - chunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }

        // خانة إضافة مخصّص بشكل كبسولة
        val draft = remember { mutableStateOf("") }
        // draft is remembered inside the grid, so it is reset when the grid leaves composition,
        // for example when reactions are switched off.
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(top = 4.dp)
                .clip(CircleShape)
                .background(c.surfaceTertiary)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // A placeholder drawn under the field. It shows only while draft is empty, and draft
            // is empty after every edit.
            if (draft.value.isEmpty()) {
                Text(
                    stringResource(R.string.chreact_add),
                    color = c.textTertiary,
                    style = TextStyle(fontSize = 15.sp),
                )
            }
            // Every change clears the field, so it never holds accepted input. Typing "a" is
            // dropped at once, and a pasted single emoji is trimmed and passed to onAdd.
            BasicTextField(
                value = draft.value,
                onValueChange = { typed ->
                    // إيموجي واحد فقط تُعتمد؛ النص العادي تُفرَّغ الخانة بلا إضافته
                    val emoji = typed.trim()
                    draft.value = when {
                        emoji.isEmpty() -> ""
                        // Only a trimmed string that RecentReactions judges to be one emoji
                        // reaches onAdd. Anything else is thrown away without feedback.
                        RecentReactions.looksLikeOneEmoji(emoji) -> {
                            onAdd(emoji)
                            ""
                        }
                        else -> ""
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("chreact.add"),
                textStyle = TextStyle(color = c.textPrimary, fontSize = 15.sp),
                singleLine = true,
                cursorBrush = SolidColor(c.chatsGold),
            )
        }
    }
}

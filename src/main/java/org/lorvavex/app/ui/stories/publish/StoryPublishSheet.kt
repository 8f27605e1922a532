/*
 * Lets the user set a pending story's audience, exclusions, lifetime, screenshot permission and
 * profile keeping, then queues it for upload. All choices live in remembered state that starts
 * from the loaded config. The Send button copies that state into the PendingStory. Choosing Close
 * or Selected can open StoryFriendPicker over the sheet. Each picker kind edits its own id set,
 * and leaving a picker empty returns to the previous audience. The friend list loads once, when
 * the sheet first appears. Close-friend edits are saved through saveCloseFriends, which receives
 * the state holders it may change.
 */
package org.lorvavex.app.ui.stories.publish

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.PendingStory
import org.lorvavex.app.data.StoriesConfig
import org.lorvavex.app.data.StoryUploads
import org.lorvavex.app.data.UserPresence
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.PrimaryButton
import org.lorvavex.app.ui.common.FalconSwitch
import org.lorvavex.app.ui.stories.camera.StoryDark

/**
 * The publish sheet over the editor: who sees the story (friends, close friends, selected people, and
 * whom to hide it from), how long it lives, screenshots and keeping it on the profile. Share queues the
 * story with [StoryUploads], which publishes it in the background, and closes the create flow.
 * Without a [config] (it failed to load) only the defaults are offered.
 */
@Composable
fun StoryPublishSheet(
    container: AppContainer,
    pending: PendingStory,
    config: StoriesConfig?,
    onDismiss: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A missing config falls back to the defaults of StoriesConfig(), so every later read of cfg
    // works on real values.
    val cfg = config ?: StoriesConfig()
    val audience = remember { mutableStateOf(Audience.Friends) }
    // Records the audience in effect before the last choose, so an abandoned picker can restore
    // it.
    val previous = remember { mutableStateOf(Audience.Friends) }
    val picker = remember { mutableStateOf<StoryPickerKind?>(null) }
    val friends = remember { mutableStateOf<List<UserPresence>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // Taken once at first composition, because remember has no keys; a config that changes later
    // does not reset it.
    val closeFriends = remember { mutableStateOf(cfg.closeFriends.toSet()) }
    // A working copy for the Close picker, so unsaved ticks leave closeFriends untouched.
    val closeDraft = remember { mutableStateOf(closeFriends.value) }
    val savingClose = remember { mutableStateOf(false) }
    val saveFailed = remember { mutableStateOf(false) }
    val allowed = remember { mutableStateOf(emptySet<String>()) }
    val excluded = remember { mutableStateOf(emptySet<String>()) }
    // Defaults to the first offered duration, or 24 when the config lists none.
    val hours = remember { mutableStateOf(cfg.durations.firstOrNull() ?: 24) }
    val screenshots = remember { mutableStateOf(true) }
    val keep = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // A failed request leaves the list empty, and loading ends either way, so the picker never
        // waits forever.
        friends.value = runCatching { container.api.friends() }.getOrDefault(emptyList())
        loading.value = false
    }
    // While a picker is open, its own handler below takes system back.
    BackHandler(enabled = picker.value == null, onBack = onDismiss)

    // Always records the outgoing audience first. This includes reselecting the current one, which
    // makes previous equal to it.
    fun choose(next: Audience) {
        previous.value = audience.value
        audience.value = next
        when (next) {
            // Close friends are picked (and saved) when there are none yet.
            Audience.Close -> if (closeFriends.value.isEmpty()) { closeDraft.value = emptySet(); picker.value = StoryPickerKind.Close }
            Audience.Selected -> picker.value = StoryPickerKind.Selected
            Audience.Friends -> Unit
        }
    }

    // A tap on the dimmed area behind the panel closes the sheet.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onDismiss)) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                // Taps on the panel stay on it instead of reaching the scrim behind.
                .background(StoryDark.card).clickable(remember { MutableInteractionSource() }, indication = null) {}
                .navigationBarsPadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(R.string.stories_publish_title), color = StoryDark.text, style = FalconType.headline)
            // Friends is always listed. Close and Selected appear only when their server code is
            // in cfg.audiences, so an empty list leaves Friends as the only row.
            Audience.entries.filter { it.server in cfg.audiences || it == Audience.Friends }.forEach { a ->
                val label = when (a) {
                    Audience.Friends -> R.string.stories_audience_friends
                    Audience.Close -> R.string.stories_audience_close
                    Audience.Selected -> R.string.stories_audience_selected
                }
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(if (audience.value == a) StoryDark.elevated else Color.Transparent)
                        .clickable { choose(a) }.testTag("story.publish.${a.server}").padding(12.dp),
                ) {
                    Text(stringResource(label), color = if (audience.value == a) StoryDark.gold else StoryDark.text, modifier = Modifier.weight(1f))
                }
            }
            // Exclusions apply only to the Friends audience. The label appends the count when any
            // are set, for example " (3)".
            if (audience.value == Audience.Friends) {
                Text(
                    stringResource(R.string.stories_pick_except) + if (excluded.value.isEmpty()) "" else " (${excluded.value.size})",
                    color = StoryDark.textSecondary,
                    modifier = Modifier.clickable { picker.value = StoryPickerKind.Except }.padding(vertical = 6.dp),
                )
            }
            // With a single duration no chips are shown, and hours silently keeps that value.
            if (cfg.durations.size > 1) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    cfg.durations.forEach { h ->
                        Text(
                            stringResource(R.string.stories_publish_hours, h),
                            color = if (hours.value == h) StoryDark.gold else StoryDark.text,
                            modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { hours.value = h }.padding(8.dp),
                        )
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.stories_publish_screenshots), color = StoryDark.text, modifier = Modifier.weight(1f))
                FalconSwitch(screenshots.value, { screenshots.value = it })
            }
            // Without profile support the toggle is hidden and keep stays false.
            if (cfg.profile) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.storyview_keep_on_profile), color = StoryDark.text, modifier = Modifier.weight(1f))
                    FalconSwitch(keep.value, { keep.value = it })
                }
            }
            // Each id list is sent only with its own audience: allowed ids only for Selected,
            // excluded ids only for Friends. Close sends neither, so picks made under another
            // audience are dropped. Publishing returns at once and the whole flow closes.
            PrimaryButton(
                text = stringResource(R.string.stories_publish_send),
                onClick = {
                    StoryUploads.publish(
                        context,
                        pending.copy(
                            audience = audience.value.server,
                            allowedUserIds = if (audience.value == Audience.Selected) allowed.value.toList() else emptyList(),
                            excludedUserIds = if (audience.value == Audience.Friends) excluded.value.toList() else emptyList(),
                            allowScreenshots = screenshots.value,
                            keepOnProfile = keep.value,
                            durationHours = hours.value,
                        ),
                    )
                    onClose()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = audience.value != Audience.Selected || allowed.value.isNotEmpty(),
                testTag = "story.publish.send",
            )
        }
        // Drawn after the panel, so the picker covers it for as long as a kind is set.
        picker.value?.let { kind ->
            val checked = when (kind) {
                StoryPickerKind.Except -> excluded
                StoryPickerKind.Selected -> allowed
                // The Close picker edits the draft, not the saved close-friends set.
                StoryPickerKind.Close -> closeDraft
            }
            // For Close, the emptiness test reads the saved set rather than the draft, so backing
            // out of unsaved ticks still reverts. Except never reverts. For example, choosing
            // Selected from Friends and leaving with nobody ticked restores Friends.
            val leave: () -> Unit = {
                picker.value = null
                // Leaving an empty pick returns to the audience chosen before.
                if (kind != StoryPickerKind.Except && (if (kind == StoryPickerKind.Close) closeFriends.value else checked.value).isEmpty()) audience.value = previous.value
            }
            // System back leaves the picker the same way as its back button.
            BackHandler(onBack = leave)
            // The picker receives whichever id set its kind owns, and onToggle adds a missing id
            // or removes a present one.
            StoryFriendPicker(
                kind = kind,
                friends = friends.value,
                loading = loading.value,
                checked = checked.value,
                onToggle = { id -> checked.value = if (id in checked.value) checked.value - id else checked.value + id },
                onBack = leave,
                onSave = if (kind == StoryPickerKind.Close) {
                    {
                        // Marks the save as in progress and clears any earlier failure before the
                        // save runs, so the picker shows saving and the old error disappears.
                        savingClose.value = true
                        saveFailed.value = false
                        scope.launch { saveCloseFriends(container, closeDraft, savingClose, closeFriends, picker, previous, audience, saveFailed) }
                    }
                } else null,
                saving = savingClose.value,
            )
            // The error is shown over the picker, at the bottom of the screen.
            if (saveFailed.value) {
                Text(
                    stringResource(R.string.storyview_menu_close_failed),
                    color = Color.White,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp).background(Color.Black.copy(alpha = 0.6f)).padding(10.dp),
                )
            }
        }
    }
}

/*
 * Edits a bot's group, rights and privacy-policy settings as local Compose state, seeded from the
 * card through BotRules.draftOf and keyed by card id so switching bots resets it. On every
 * recomposition the current values are packed into a BotSettingsDraft and diffed against the card
 * by BotRules.settingsPatch. That patch drives the dirty flag, the save guard and the request
 * body. Saving runs patchMyBot in the composition's coroutine scope and routes refusals either
 * under the policy field or to a notice. The section composables hold no state and report edits
 * through callbacks, while turning privacy off first goes through a confirmation dialog.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotGroupCounts
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.BotSettingsDraft
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.data.BotRules.Anchor
import org.lorvavex.app.data.BotRules.SettingsSection
import org.lorvavex.app.data.patchMyBot
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.settingsSwitch

/**
 * Icon tint shared by the join row and the read-only counter row.
 */
private val GroupsTint = Color(0xFF5FA88A)
/**
 * Icon tint for the privacy row only.
 */
private val PrivacyTint = Color(0xFF6E8FD6)

/**
 * Bot settings subpage: group joining and privacy, default rights and the
 * privacy-policy link. Which sections show is decided by
 * [BotRules.settingsSections]; saving sends only the changed fields as a patch.
 */
@Composable
fun BotSettingsPage(
    app: AppContainer,
    card: BotCard,
    onBack: () -> Unit,
    onSaved: (BotCard) -> Unit,
    onReload: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val groups by BotsSupport.groups.collectAsState()
    val manage2 by BotsSupport.manage2.collectAsState()
    // Baseline from the card (re-keyed per bot).
    val base = remember(card.id) { BotRules.draftOf(card) }
    // Kept with rememberSaveable keyed by card id, so edits survive recreation but start over from
    // the baseline when another bot is shown.
    var canJoin by rememberSaveable(card.id) { mutableStateOf(base.canJoinGroups) }
    var privacy by rememberSaveable(card.id) { mutableStateOf(base.groupPrivacy) }
    // Rights are held as lists and turned into sets when building the draft and when passed to the
    // rights editor.
    var groupRights by rememberSaveable(card.id) {
        mutableStateOf(ArrayList(base.groupRights))
    }
    var channelRights by rememberSaveable(card.id) {
        mutableStateOf(ArrayList(base.channelRights))
    }
    var policy by rememberSaveable(card.id) { mutableStateOf(base.policy) }
    // The dialog flag, the busy flag and the backend error use plain remember, so they are not
    // restored with the saveable fields.
    var confirmPrivacyOff by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var policyBackendError by remember { mutableStateOf<String?>(null) }

    // Rebuilt on every recomposition, so the patch below always reflects the latest edits.
    val draft = BotSettingsDraft(
        canJoinGroups = canJoin, groupPrivacy = privacy,
        groupRights = groupRights.toSet(), channelRights = channelRights.toSet(),
        policy = policy,
    )
    // Empty when no field differs from the card; this emptiness is both the dirty flag and the
    // early return in save.
    val patch = BotRules.settingsPatch(card, draft, manage2, groups)
    // Local link validation runs only when manage2 is on; otherwise the error is null and never
    // blocks saving.
    val policyError = if (manage2) BotRules.policyError(policy) else null
    // The first argument is true only when the card carries a non-null canJoinGroups; the returned
    // list also sets the order in which sections render.
    val sections = BotRules.settingsSections(card.canJoinGroups != null, groups, manage2)

    fun save() {
        // Blocks a second tap while a request is running and skips the request when nothing
        // changed.
        if (saving || patch.isEmpty()) return
        if (manage2 && BotRules.policyError(policy) != null) {
            policyBackendError = ctx.getString(R.string.p4_err_privacy_url_invalid)
            return
        }
        // Set before launching so the page shows busy and a repeat call returns at the guard
        // above.
        saving = true
        policyBackendError = null
        // The patch sent is the one computed at the time of the tap, not any later edit.
        scope.launch {
            runCatching { app.api.patchMyBot(card.id, patch) }
                .onSuccess {
                    Notices.show(ctx.getString(R.string.p4_saved))
                    onSaved(it)
                }
                .onFailure {
                    // Null for any failure that is not a BotManageException, which then falls
                    // through to the generic notice unless the refusal field matches.
                    val code = (it as? BotManageException)?.code
                    val msg = botRefusalText(ctx, it)
                    when {
                        // Leaked key: restore the stored link, show the refusal
                        // under the field and reload the card.
                        code == "key_leak" -> {
                            // A missing stored link resets the field to an empty string.
                            policy = card.privacyPolicyUrl.orEmpty()
                            policyBackendError = msg
                            onReload()
                        }
                        // Invalid link: show the refusal under the field.
                        (it as? BotManageException)?.refusal?.field == "privacyPolicyUrl" ||
                            code == "privacy_url_invalid" ->
                            policyBackendError = msg
                        else -> Notices.show(msg)
                    }
                }
            // Reached after both branches, because runCatching turns the thrown error into a
            // failure result instead of leaving the coroutine.
            saving = false
        }
    }

    // canSave is false while the local link check fails, even if the patch is otherwise non-empty.
    BotSubpage(
        title = stringResource(R.string.p4_row_settings),
        dirty = patch.isNotEmpty(),
        canSave = policyError == null,
        busy = saving,
        onSave = { save() },
        onBack = onBack,
        tag = "botset.screen",
    ) {
        BotSubpageHeader(
            stringResource(R.string.p4_row_settings),
            stringResource(R.string.p4_settings_text),
            anchor = Anchor.Groups,
            icon = Icons.Outlined.Settings,
        )
        sections.forEach { section ->
            when (section) {
                // A null canJoin state is shown as an unchecked switch.
                SettingsSection.Groups -> GroupsSection(
                    card, canJoin == true, privacy,
                    onJoin = { canJoin = it },
                    onPrivacy = {
                        if (it) privacy = true else confirmPrivacyOff = true
                    },
                )
                SettingsSection.Rights -> BotRightsDefaults(
                    group = groupRights.toSet(),
                    channel = channelRights.toSet(),
                    onGroup = { groupRights = ArrayList(it) },
                    onChannel = { channelRights = ArrayList(it) },
                )
                SettingsSection.Policy -> PolicySection(
                    value = policy,
                    onValue = {
                        policy = it
                        policyBackendError = null
                    },
                    error = policyBackendError ?: policyError?.takeIf {
                        policy.trim().lowercase().let { l -> !"https://".startsWith(l) }
                    }?.let { stringResource(R.string.p4_err_privacy_url_invalid) },
                )
            }
        }
    }

    // Shown on top of the page until confirmed or dismissed.
    if (confirmPrivacyOff) {
        FalconAlert(
            title = stringResource(R.string.botg_my_privacy_off_q),
            message = stringResource(R.string.botg_my_privacy_off_text),
            confirmLabel = stringResource(R.string.botg_my_privacy_off_confirm),
            destructive = true,
            onConfirm = { privacy = false; confirmPrivacyOff = false },
            onDismiss = { confirmPrivacyOff = false },
            modifier = Modifier.testTag("bot.manage.groups.privacy.confirm"),
        )
    }
}

/**
 * Renders three groups in order: the join switch, the privacy switch and the counts. The switches
 * call straight back to the page, which owns the state.
 */
@Composable
private fun GroupsSection(
    card: BotCard,
    canJoin: Boolean,
    privacy: Boolean,
    onJoin: (Boolean) -> Unit,
    onPrivacy: (Boolean) -> Unit,
) {
    SettingsGroup(
        header = stringResource(R.string.p4_groups_section),
        footer = stringResource(R.string.botg_my_join_footer),
    ) {
        SettingsRow(
            title = stringResource(R.string.botg_my_join),
            icon = Icons.Outlined.Groups,
            tint = GroupsTint,
            trailing = settingsSwitch(canJoin, onJoin),
            modifier = Modifier.testTag("botset.join"),
        )
    }
    // The footer joins a state-specific sentence and a fixed one with a blank line, so it changes
    // when the switch flips.
    SettingsGroup(
        footer = stringResource(
            if (privacy) R.string.botg_my_privacy_on else R.string.botg_my_privacy_off,
        ) + "\n\n" + stringResource(R.string.botg_my_privacy_both),
    ) {
        SettingsRow(
            title = stringResource(R.string.botg_my_privacy),
            icon = Icons.Outlined.VisibilityOff,
            tint = PrivacyTint,
            trailing = settingsSwitch(privacy, onPrivacy),
            modifier = Modifier.testTag("botset.privacy"),
        )
    }
    // Read-only group counters.
    SettingsGroup {
        SettingsRow(
            title = stringResource(R.string.botg_my_now),
            icon = Icons.Outlined.Insights,
            tint = GroupsTint,
            value = groupCountsLine(card.groups ?: BotGroupCounts()),
            trailing = RowTrailing.None,
            modifier = Modifier.testTag("botset.counts"),
        )
    }
}

/**
 * Privacy-policy link field. The footer shows the error if there is one,
 * otherwise whether a link is set; when the field is empty, a tap link opens
 * the standard policy.
 */
@Composable
private fun PolicySection(
    value: String,
    onValue: (String) -> Unit,
    error: String?,
) {
    val colors = Falcon.colors
    val ctx = LocalContext.current
    val footer =
        error ?: stringResource(
            if (value.isBlank()) R.string.p4_policy_empty else R.string.p4_policy_set,
        )
    SettingsGroup(
        header = stringResource(R.string.p4_policy_section),
        footer = footer,
        footerColor = if (error != null) colors.danger else colors.textSecondary,
    ) {
        SettingsField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.testTag("botset.policy"),
            placeholder = stringResource(R.string.p4_policy_hint),
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Done,
        )
    }
    // Test locator for the error line.
    if (error != null) {
        Box(Modifier.testTag("botset.policy.error"))
    }
    // Offered only while the field is blank, matching the empty-state footer text.
    if (value.isBlank()) {
        Text(
            text = stringResource(R.string.p4_policy_standard_link),
            color = colors.chatsGoldText,
            style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
            modifier =
                Modifier
                    .padding(start = 24.dp, top = 2.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { openSite(ctx, BotRules.standardPolicyUrl(siteLang(ctx))) }
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .testTag("botset.policy.standard"),
        )
    }
}

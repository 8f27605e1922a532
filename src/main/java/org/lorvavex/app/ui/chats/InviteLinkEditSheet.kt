/*
 * A bottom sheet that keeps one invite link's fields in local state. On save it sends either a
 * create request or a patch that holds only the fields that changed. Text and switch state is
 * keyed on link, so passing another link resets the form, while saving and failure outlive that
 * change. save() checks the input, marks saving and runs the network call in the composable's
 * coroutine scope. On success the returned link goes to onSaved; any failure becomes the red
 * message under the form, which revoke also writes to.
 */
package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.InviteChatKind
import org.lorvavex.app.data.InviteLink
import org.lorvavex.app.data.InviteLinkDraft
import org.lorvavex.app.data.InviteLinkPatch
import org.lorvavex.app.data.createInviteLink
import org.lorvavex.app.data.editInviteLink
import org.lorvavex.app.data.linkRequestsToggle
import org.lorvavex.app.data.revokeInviteLink
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.CapsuleButton
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.FalconSwitch

/**
 * Creates an invite link of [chatId] (when [link] is null) or edits [link]: its name, a limit on
 * the people who may join by it and, where [place] allows, whether joining by it asks an admin
 * first. An existing link can also be revoked here. [onSaved] and [onRevoked] get the server's
 * link; [onDismiss] closes the sheet unchanged.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteLinkEditSheet(
    app: AppContainer,
    chatId: String,
    kind: InviteChatKind,
    link: InviteLink?,
    onSaved: (InviteLink) -> Unit,
    onRevoked: (InviteLink) -> Unit,
    onDismiss: () -> Unit,
    place: LinkRequestsPlace,
) {
    val c = Falcon.colors
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Collected as state, so a change to the join-request flag recomposes the sheet and reshapes
    // the toggle below.
    val joinreq by ChannelsFeature.joinreq1.collectAsState()
    val limits = ChannelsFeature.invites
    // Keyed on link, so passing another link, or null for a new one, restarts name, limit and the
    // switch from its values; maxUses 25 starts the field as "25", and no limit starts it empty.
    var name by remember(link) { mutableStateOf(link?.name.orEmpty()) }
    var limit by remember(link) { mutableStateOf(link?.maxUses?.toString().orEmpty()) }
    var ownRequests by remember(link) { mutableStateOf(link?.createsJoinRequest == true) }
    // Not keyed on link, so a save in flight or a shown error survives a change of link.
    var saving by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    // Worked out again on every recomposition from the feature flag, the place and the current
    // switch value. Its hidesLimit, shown, enabled and checked drive the limit field, the switch
    // row and what save sends.
    val toggle = linkRequestsToggle(joinreq, place.publicChannel, place.chatWide, ownRequests)
    // A limit outside 1..maxUses is not a limit the server takes; a blank field means none.
    val maxUses = limit.trim().toIntOrNull()
    // For example, with limits.maxUses 100, "" is valid and means no limit and "40" is valid. "0"
    // and "250" are not valid, and the save button turns off.
    val limitValid = limit.isBlank() || (maxUses != null && maxUses in 1..limits.maxUses)
    // A link that asks an admin first takes no limit; one set before is dropped on save.
    val sentLimit = if (toggle.hidesLimit) null else maxUses

    fun save() {
        // Ignores a second tap while a request runs, and a limit the button would already refuse.
        if (saving || !limitValid) return
        saving = true
        // Clears the last error so a retry starts without it.
        failure = null
        scope.launch {
            runCatching {
                // The sent name is trimmed, then capped at nameMax like the field.
                val title = name.trim().take(limits.nameMax)
                // A new link sends every field: an empty name goes as null, and the join-request
                // flag is true only when the toggle is enabled and switched on.
                if (link == null) {
                    app.api.createInviteLink(
                        chatId,
                        InviteLinkDraft(title.ifEmpty { null }, null, sentLimit, toggle.enabled && ownRequests),
                    )
                } else {
                    // An edit sends a Change only for a field that differs from link, and null for
                    // the rest; renaming "Team" to "Team A" with the limit untouched sends only
                    // name. When the toggle hides the limit, sentLimit is null, so a link that had
                    // a limit gets Change(null). The join-request flag goes only when the switch
                    // is shown, enabled and flipped.
                    app.api.editInviteLink(
                        chatId,
                        link.id,
                        InviteLinkPatch(
                            name = InviteLinkPatch.Change(title).takeIf { title != link.name.orEmpty() },
                            maxUses = InviteLinkPatch.Change(sentLimit).takeIf { sentLimit != link.maxUses },
                            createsJoinRequest = InviteLinkPatch.Change(ownRequests)
                                .takeIf { toggle.shown && toggle.enabled && ownRequests != link.createsJoinRequest },
                        ),
                    )
                }
            }.onSuccess {
                // The success haptic fires only after the server answered, just before the caller
                // gets the link.
                FalconHaptics.success(haptics)
                onSaved(it)
            }.onFailure { failure = it.inviteText(context, kind, R.string.links_action_failed) }
            // Runs after either outcome, so the button leaves its busy state and can be tapped
            // again.
            saving = false
        }
    }

    // Dismissing the sheet calls onDismiss directly; nothing typed is saved.
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = c.surfaceSecondary) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).testTag("links.edit"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(if (link == null) R.string.links_create else R.string.links_edit),
                style = FalconType.headline,
                color = c.textPrimary,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(limits.nameMax) },
                label = { Text(stringResource(R.string.links_edit_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("links.edit.name"),
            )
            // When hidden, the typed text stays in limit, but sentLimit is null.
            if (!toggle.hidesLimit) {
                // Non-digits are dropped and input is cut to six characters, so the largest value,
                // 999999, fits in an Int and toIntOrNull returns null only for blank input.
                OutlinedTextField(
                    value = limit,
                    onValueChange = { v -> limit = v.filter { it.isDigit() }.take(6) },
                    label = { Text(stringResource(R.string.links_edit_limit)) },
                    singleLine = true,
                    isError = !limitValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth().testTag("links.edit.limit"),
                )
            }
            // The switch shows toggle.checked rather than ownRequests. Taps still write
            // ownRequests, which feeds the next toggle.
            if (toggle.shown) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.links_approval), Modifier.weight(1f), color = c.textPrimary)
                    FalconSwitch(
                        toggle.checked,
                        { ownRequests = it },
                        Modifier.testTag("links.edit.requests"),
                        enabled = toggle.enabled,
                    )
                }
            }
            // Holds the last failure from either save or revoke.
            failure?.let { Text(it, color = c.danger, style = FalconType.footnote) }
            // Turned off while the limit is invalid; busy shows the save in flight.
            CapsuleButton(
                text = stringResource(R.string.chreact_save),
                onClick = { save() },
                style = CapsuleStyle.Primary,
                modifier = Modifier.testTag("links.edit.save"),
                busy = saving,
                enabled = limitValid,
            )
            // Shown only for an existing link whose permissions allow revoking.
            if (link != null && link.can.revoke) {
                CapsuleButton(
                    text = stringResource(R.string.links_revoke),
                    onClick = {
                        scope.launch {
                            // Success passes the revoked link to onRevoked; failure shows in the
                            // same line as save errors.
                            runCatching { app.api.revokeInviteLink(chatId, link.id) }
                                .onSuccess(onRevoked)
                                .onFailure { failure = it.inviteText(context, kind, R.string.links_action_failed) }
                        }
                    },
                    style = CapsuleStyle.Danger,
                    modifier = Modifier.testTag("links.edit.revoke"),
                )
            }
        }
    }
}

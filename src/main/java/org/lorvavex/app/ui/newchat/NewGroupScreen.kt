/*
 * Builds the form for a new group or channel on top of a NewGroupViewModel, reading its fields for
 * name, about, public name, search and picks, and writing every edit straight back into it. Below
 * the form, the list shows either search hits or the loaded people, with people already picked
 * placed first. The channel-only fields depend on two ChannelsFeature flags: channels2 turns on
 * the about field, and with names1 as well it turns on the public-name block. The create button
 * calls vm.create, which passes the new id to onCreated, and a LaunchedEffect turns vm.failure
 * into a notice.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelCodes
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.CapsuleButton
import org.lorvavex.app.ui.common.CapsuleStyle
import org.lorvavex.app.ui.common.FalconSwitch
import org.lorvavex.app.ui.common.FalconTopBar
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.text

/**
 * Creates a group or a channel ([kind]): its name, for a channel an about line and an optional
 * public name, and the people to add, picked from friends or found by search. [onCreated] gets
 * the new chat's id.
 */
@Composable
fun NewGroupScreen(
    app: AppContainer,
    kind: GroupKind,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
) {
    val context = LocalContext.current
    // The key "new-<kind>" gives groups and channels separate view model instances in the same
    // owner, so a channel form never reuses a group's name or picks; the factory also gets the
    // region from searchRegion.
    val vm: NewGroupViewModel = viewModel(
        key = "new-${kind.name}",
        factory = NewGroupViewModel.factory(app, kind, searchRegion(app)),
    )
    val c = Falcon.colors
    val haptics = LocalHapticFeedback.current
    val channel = kind == GroupKind.Channel
    // Both flags are collected state, so turning either one on or off recomposes the form and adds
    // or removes the about field and the public-name block.
    val extras by ChannelsFeature.channels2.collectAsState()
    val names by ChannelsFeature.names1.collectAsState()
    // A search shows its hits; without one the friends list is the pick field. The people already
    // picked stay on top of it so they can be dropped again.
    val searching = vm.search.trimmed.length >= 2
    // A query counts as a search only from two trimmed characters on; "a " is still the people
    // list, "ab" is a search, and either source is passed through groupPickable before display.
    val pool = groupPickable(if (searching) vm.search.results else vm.people)
    // Example without a search: selected [C] and people [A, B, C] give [C, A, B], since filterNot
    // drops C from the pool, so no person appears twice; with a search the hits keep their own
    // order and picks are not moved up.
    val items = if (searching) pool else vm.selected + pool.filterNot { vm.isSelected(it) }
    // Row keys are person ids, so they stay unique in the non-search list only because the line
    // above keeps picked people out of the pool.
    val itemKey = NewGroupItemKey(items) { _, p -> p.id }
    val itemType = NewGroupContentType(items)
    val itemContent = NewGroupItemContent(items, items, c, haptics, vm)
    // The effect restarts only when vm.failure changes, so each new failure shows once, the same
    // value twice in a row shows only once, and null shows nothing.
    LaunchedEffect(vm.failure) { vm.failure?.let { org.lorvavex.app.ui.common.Notices.show(it.text(context)) } }

    // imePadding lifts the whole column above the keyboard, so the create button at its bottom
    // stays reachable while typing.
    Column(Modifier.fillMaxSize().background(c.chatsBackground).imePadding().testTag("newgroup.screen")) {
        FalconTopBar(onBack) {
            Text(
                stringResource(if (channel) R.string.newgroup_title_channel else R.string.newgroup_title_group),
                style = FalconType.headline,
                color = c.textPrimary,
            )
        }
        // weight(1f) lets the list take the height left after the top bar, which keeps the create
        // button box fixed beneath it instead of scrolling away.
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            item {
                SettingsGroup {
                    // The name field draws a divider only when the about field follows it in the
                    // same group.
                    SettingsField(
                        vm.name,
                        { vm.name = it },
                        stringResource(if (channel) R.string.chedit_name_hint else R.string.newgroup_name_hint),
                        Modifier.testTag("newgroup.name"),
                        showDivider = channel && extras,
                    )
                    if (channel && extras) {
                        SettingsField(
                            vm.about,
                            { vm.about = it },
                            stringResource(R.string.chedit_about_hint),
                            Modifier.testTag("newgroup.about"),
                            singleLine = false,
                            showDivider = false,
                        )
                    }
                }
            }
            // The public-name block needs all three: a channel, extras and names; a group never
            // shows it.
            if (channel && extras && names) item { PublicNameBlock(vm) }
            item {
                SearchPill(
                    value = vm.search.query,
                    onValueChange = vm.search::onQueryChange,
                    placeholder = stringResource(R.string.group_search_hint),
                    testTag = "newgroup.search",
                    modifier = Modifier.padding(16.dp),
                )
                // The footer switches from newGroupPickBelow to newGroupSelectedFooter as soon as
                // one person is picked, and back when the last one is dropped.
                Text(
                    stringResource(if (vm.selected.isEmpty()) newGroupPickBelow(kind) else newGroupSelectedFooter(kind)),
                    style = FalconType.footnote,
                    color = c.textSecondary,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
                )
                // A failure to load people is hidden during a search, because the rows below are
                // then search hits, not the people list that failed.
                vm.loadFailure?.takeIf { !searching }?.let {
                    Text(it.text(), color = c.danger, modifier = Modifier.padding(horizontal = 24.dp))
                }
            }
            // Count, key, content type and content are all built from the same items list, so they
            // must stay in step with each other.
            items(
                count = items.size,
                key = itemKey,
                contentType = itemType,
                itemContent = itemContent,
            )
        }
        Box(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
            // While vm.creating is true the button shows busy, and vm.canCreate decides whether it
            // can be pressed at all.
            CapsuleButton(
                text = stringResource(R.string.newgroup_create),
                onClick = { vm.create(onCreated) },
                style = CapsuleStyle.Primary,
                modifier = Modifier.testTag("newgroup.create"),
                busy = vm.creating,
                enabled = vm.canCreate,
            )
        }
    }
}

/** The public-name choice of a new channel: a switch, then the name with its check's state. */
@Composable
private fun PublicNameBlock(vm: NewGroupViewModel) {
    val c = Falcon.colors
    val context = LocalContext.current
    // The footer is one or more strings from newChannelTypeFooter for the current public/private
    // choice, joined one per line.
    SettingsGroup(footer = newChannelTypeFooter(vm.publicChosen).joinToString("\n") { context.getString(it) }) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.chedit_type_public), Modifier.weight(1f), color = c.textPrimary, style = FalconType.body)
            // The switch calls vm.choosePublic instead of setting publicChosen directly, so the
            // view model can react to the change.
            FalconSwitch(vm.publicChosen, vm::choosePublic, Modifier.testTag("newgroup.public"))
        }
        // The public name field and its check status exist only while public is chosen; switching
        // back hides them.
        if (vm.publicChosen) {
            // The "@" is only a visual prefix; each edit goes through vm.onPublicName.
            SettingsField(
                vm.publicName,
                vm::onPublicName,
                stringResource(R.string.newgroup_public_name_hint),
                Modifier.testTag("newgroup.publicName"),
                prefix = "@",
                showDivider = false,
            )
            // Idle gives no status line. For Problem the text is, in order: the localized text for
            // the code from ChannelCodes, then the reason sent with it, then the generic "taken"
            // string.
            val status = when (val s = vm.nameStatus) {
                NewChannelName.Idle -> null
                NewChannelName.Checking -> stringResource(R.string.newgroup_name_checking)
                NewChannelName.Available -> stringResource(R.string.newgroup_name_available)
                is NewChannelName.Problem -> ChannelCodes.text(context, s.code) ?: s.reason
                    ?: stringResource(R.string.newgroup_name_taken)
            }
            status?.let {
                // Only a Problem is drawn in the danger color; Checking and Available use the
                // secondary text color.
                Text(
                    it,
                    color = if (vm.nameStatus is NewChannelName.Problem) c.danger else c.textSecondary,
                    style = FalconType.footnote,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).testTag("newgroup.nameStatus"),
                )
            }
        }
    }
}

/*
 * Lets the user choose which callers this device accepts calls from, stored as the "p2p" privacy
 * rule, and edit that rule's Always and Never lists of people and groups. CallConnectionScreen
 * reads the rule from the shared PrivacyCache flow, refreshes it once from the server, and passes
 * plain values and callbacks to CallConnectionContent. Every change goes through its local save,
 * which writes to the cache first and then to the server, and restores the previous rule if the
 * server call fails. While an exception list is being edited, the screen composes
 * CallExceptionsEditor instead of the main page. The editor keeps its own selection state and
 * hands the final lists back only on Done.
 */
package org.lorvavex.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.P2pCache
import org.lorvavex.app.data.PrivacyRule
import org.lorvavex.app.design.Appearance
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconTheme
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.explain
import org.lorvavex.app.ui.common.pressAlpha

// Settings ▸ Call Connection: which callers this device accepts calls from.
// The value lives in the privacy rule "p2p" (value plus always / never people
// and group exceptions). Choosing an option saves at once and reverts with a
// notice if the save fails.

// The three connection choices, in display order.
private val CHOICES = listOf(
    ChoiceText(CallConnectionChoice.Auto, R.string.callconn_auto, R.string.callconn_auto_desc, "callConnection.auto"),
    ChoiceText(CallConnectionChoice.Contacts, R.string.callconn_contacts, R.string.callconn_contacts_desc, "callConnection.contacts"),
    ChoiceText(CallConnectionChoice.Relay, R.string.callconn_relay, R.string.callconn_relay_desc, "callConnection.relay"),
)

/**
 * The call connection settings screen. Loads the saved "p2p" rule, saves a
 * picked choice optimistically, and opens the Always / Never exception editor
 * in place of the main page.
 */
@Composable
fun CallConnectionScreen(
    app: AppContainer,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any write to PrivacyCache.rules, including the optimistic write in save, recomposes this
    // screen and recomputes rule below.
    val rules by PrivacyCache.rules.collectAsState()
    // True once the server has answered with the saved rules. Until then a
    // missing rule is not replaced by the default, so a pick cannot overwrite a
    // rule this device hasn't seen yet.
    var serverAnswered by remember { mutableStateOf(false) }
    // Fetches the rules once per entry into the screen. On failure serverAnswered stays false, so
    // the page keeps using the last known P2pCache value and never falls back to the default.
    LaunchedEffect(Unit) {
        runCatching { app.api.privacyRules() }.onSuccess {
            PrivacyCache.putAll(it)
            serverAnswered = true
        }
    }
    LaunchedEffect(Unit) {
        app.socket.events.collect { }
    }
    // null means the main page is shown and no editor is open.
    var editing by remember { mutableStateOf<Boolean?>(null) } // true=Always(allow), false=Never(mute)

    // The saved rule; the default once the server has answered without one,
    // before that the last known rule from P2pCache (may be null).
    val rule = rules["p2p"]
        ?: if (serverAnswered) PrivacyRule(CallConnectionChoice.DEFAULT.value) else P2pCache.lastKnown()

    // Persists a rule optimistically and reverts + surfaces the failure if saving
    // fails (used by both the choice picker and the allow/mute pickers).
    fun save(updated: PrivacyRule) {
        // Takes the revert target from the rules read in this composition, before the optimistic
        // write below replaces it.
        val previous = rules["p2p"]
        // Writes the new rule to the cache before the network call, so the checkmark and counts
        // move at once instead of waiting for the server.
        PrivacyCache.put("p2p", updated)
        scope.launch {
            // On success the rule returned by the server replaces the optimistic copy, so the
            // cache holds what the server stored.
            runCatching { app.api.setPrivacyRule("p2p", updated) }
                .onSuccess { PrivacyCache.put("p2p", it) }
                .onFailure { e ->
                    // Revert to the prior state; if there was none, drop the rule.
                    if (previous != null) PrivacyCache.put("p2p", previous)
                    else PrivacyCache.rules.value = PrivacyCache.rules.value - "p2p"
                    // Shows the error's explanation, with the generic check-your-connection text
                    // as the fallback message.
                    Notices.show(e.explain(context, R.string.common_failed_check_connection))
                }
        }
    }

    // A tapped exception row opens its editor in place of the main page.
    val forAlways = editing
    // Needs both an open editor and a known rule. If the rule turns null while editing is set, the
    // main page shows until a rule is known again, and then the editor reappears.
    if (forAlways != null && rule != null) {
        CallExceptionsEditor(
            container = app,
            forAlways = forAlways,
            initialPeople = if (forAlways) {
                // The editor's starting selection is the people list of whichever side is being
                // edited.
                rule.always
            } else {
                rule.never
            },
            initialGroups = if (forAlways) {
                // Groups are kept separately from people, in the alwaysChats and neverChats lists.
                rule.alwaysChats
            } else {
                rule.neverChats
            },
            onCancel = { editing = null },
            onDone = { people, groups ->
                editing = null
                save(rule.withCallExceptions(forAlways, people, groups))
            },
            modifier = modifier,
        )
        // System back closes the editor opened in place, instead of leaving the screen.
        BackHandler(onBack = { editing = null })
        // Returning early keeps the main page out of the composition while the editor is open.
        return
    }

    // choice is null when no rule is known, or when the rule's value does not map to a
    // CallConnectionChoice. In either case no option shows a tick.
    val choice = rule?.let { CallConnectionChoice.of(it.value) }
    // The count adds people and groups. For example, always = ["a", "b"] and alwaysChats = ["g"]
    // gives 3. It is 0 while the rule is unknown.
    val alwaysCount = rule?.let { it.always.size + it.alwaysChats.size } ?: 0
    val neverCount = rule?.let { it.never.size + it.neverChats.size } ?: 0
    // enabled is false until a rule is known, which dims the choices and hides the exception
    // group.
    CallConnectionContent(
        choice = choice,
        alwaysCount = alwaysCount,
        neverCount = neverCount,
        enabled = rule != null,
        onBack = onBack,
        onPick = { picked ->
            // Picks are ignored until a rule is known; only an actual change is saved.
            if (rule != null && rule.value != picked.value) {
                // copy changes only the value, so the Always and Never lists of the current rule
                // are saved again unchanged.
                save(rule.copy(value = picked.value))
            }
        },
        onExceptions = { editing = it },
        modifier = modifier,
    )
}

/** String resource for a choice's short value label. */
fun callConnectionValueRes(choice: CallConnectionChoice): Int = when (choice) {
    // The when has no else branch, so adding a CallConnectionChoice needs a new label here before
    // the code compiles.
    CallConnectionChoice.Auto -> R.string.callconn_value_auto
    CallConnectionChoice.Contacts -> R.string.callconn_value_contacts
    CallConnectionChoice.Relay -> R.string.callconn_value_relay
}

/** The current saved choice, localized, or null while unknown. Reads the same
 *  sources as this screen (live cache + P2pCache fallback), so the summary can
 *  never contradict this page. */
@Composable
fun callConnectionValue(): String? {
    val rules by PrivacyCache.rules.collectAsState()
    // This has no serverAnswered flag, so it never substitutes the default. With no rule in either
    // source, of gets null and the function returns null.
    val choice = CallConnectionChoice.of(rules["p2p"]?.value ?: P2pCache.lastKnown()?.value)
        ?: return null
    return stringResource(callConnectionValueRes(choice))
}

/**
 * Pushed-page content: the three-choice accept-call picker + the two always /
 * never rows. Pure UI; [enabled] is true only once a rule is known.
 */
@Composable
fun CallConnectionContent(
    choice: CallConnectionChoice?, // null → no known rule
    alwaysCount: Int,
    neverCount: Int,
    enabled: Boolean,
    onBack: () -> Unit,
    onPick: (CallConnectionChoice) -> Unit,
    onExceptions: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // The top bar stays fixed, and only the LazyColumn below it scrolls.
    Column(modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.callconn_row), onBack = onBack)

        // Bottom padding clears the navigation bar.
        val navBar = WindowInsets.navigationBars.asPaddingValues()
        // A missing choice falls back to the default when deciding which
        // exception rows apply.
        val effective = choice ?: CallConnectionChoice.DEFAULT
        // The bottom padding is 24dp plus the navigation bar inset. For example, a 48dp bar gives
        // 72dp.
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp + navBar.calculateBottomPadding())) {
            // The three connection choices.
            item(key = "options") {
                SettingsGroup(
                    header = stringResource(R.string.callconn_header),
                    footer = stringResource(R.string.callconn_footer),
                ) {
                    // Only the rows before the last one get a divider. With three choices, indexes
                    // 0 and 1 draw one and index 2 does not.
                    CHOICES.forEachIndexed { index, ct ->
                        ConnectionChoiceRow(
                            title = stringResource(ct.title),
                            description = stringResource(ct.description),
                            selected = choice == ct.choice,
                            enabled = enabled,
                            tag = ct.tag,
                            showDivider = index < CHOICES.lastIndex,
                            onPick = { onPick(ct.choice) },
                        )
                    }
                }
            }

            // The always / never exceptions.
            if (enabled && (effective.hasAlways || effective.hasNever)) {
                item(key = "exceptions") {
                    SettingsGroup(
                        header = stringResource(R.string.callconn_exceptions_header),
                        footer = stringResource(R.string.callconn_exceptions_footer),
                    ) {
                        if (effective.hasAlways) {
                            SettingsRow(
                                title = stringResource(R.string.callconn_always),
                                icon = Icons.Outlined.CheckCircleOutline,
                                tint = SettingsTint.privacy,
                                modifier = Modifier.testTag("callConnection.always"),
                                onClick = { onExceptions(true) },
                                value = alwaysCount.takeIf { it > 0 }?.toString(),
                                showDivider = effective.hasNever,
                            )
                        }
                        if (effective.hasNever) {
                            SettingsRow(
                                title = stringResource(R.string.callconn_never),
                                icon = Icons.Outlined.Block,
                                tint = SettingsTint.privacy,
                                modifier = Modifier.testTag("callConnection.never"),
                                onClick = { onExceptions(false) },
                                value = neverCount.takeIf { it > 0 }?.toString(),
                                showDivider = false,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One radio-style option row: title and description on the left and an accent tick on the right.
 * It is dimmed and not clickable when disabled.
 */
@Composable
private fun ConnectionChoiceRow(
    title: String,
    description: String,
    selected: Boolean,
    enabled: Boolean,
    tag: String,
    showDivider: Boolean,
    onPick: () -> Unit,
) {
    val colors = Falcon.colors
    val pressSource = remember { MutableInteractionSource() }
    CapFontScale(1.94f) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .clickable(interactionSource = pressSource, indication = null, enabled = enabled, role = Role.RadioButton, onClick = onPick)
                .pressAlpha(pressSource)
                .semantics { this.selected = selected }
                .testTag(tag).alpha(if (enabled) 1f else 0.5f)
                .defaultMinSize(minHeight = 52.dp).padding(horizontal = 16.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, color = colors.textPrimary, style = FalconType.body)
                Text(description, color = colors.textSecondary, style = FalconType.footnote)
            }
            Icon(
                Icons.Rounded.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp).alpha(if (selected) 1f else 0f),
                tint = colors.accent,
            )
        }
        if (showDivider) SettingsDivider()
    }
    }
}

/**
 * Full-page picker for the people and groups excepted from the call
 * connection rule. People come from the friends list, groups are the
 * `type == "group"` chats.
 */
@Composable
internal fun CallExceptionsEditor(
    container: AppContainer,
    forAlways: Boolean,
    initialPeople: List<String>,
    initialGroups: List<String>,
    onCancel: () -> Unit,
    onDone: (people: List<String>, groups: List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The friends list is shared container state. Loading it here also updates every other reader
    // of that state.
    val friendsState = container.friends.state.collectAsState()
    val groupCandidates = remember { mutableStateOf<List<ExceptionCandidate>>(emptyList()) }
    // The selection is seeded once from the initial lists. Because remember has no key, later
    // changes to initialPeople or initialGroups do not reset it.
    val selectedPeople = remember { mutableStateOf(initialPeople) }
    val selectedGroups = remember { mutableStateOf(initialGroups) }

    // Loads friends only if no earlier load has finished, so reopening the editor does not fetch
    // the list again.
    LaunchedEffect(Unit) {
        // Loads the friends list unless it has been loaded before.
        if (!friendsState.value.loadedOnce) container.friends.load(context)
    }
    LaunchedEffect(Unit) {
        // Groups come from the cached chat list first, then from the server.
        fun pick(chats: List<Chat>) = chats
            .filter { it.type == "group" }
            .map { ExceptionCandidate(it.id, it.name ?: "", it.avatar) }
        // The cached chats appear right away, and the server list then replaces them. If the
        // server call fails, the cached list stays. A null chat name becomes "", which the row
        // shows as the unknown-group text.
        groupCandidates.value = pick(container.cache.loadChats())
        runCatching { container.api.chats() }
            .onSuccess { groupCandidates.value = pick(it) }
    }

    BackHandler(enabled = false, onBack = onCancel)

    // Friends are rebuilt on every recomposition, so a friends load that finishes while the editor
    // is open adds rows straight away.
    val friends = friendsState.value.friends.map {
        ExceptionCandidate(it.id, it.displayName, it.avatar)
    }
    // People/groups whose contact or chat left the known list since the
    // exception was written stay visible rather than silently dissolving on
    // the next save.
    val people = withStrays(initialPeople, friends)
    val groups = withStrays(initialGroups, groupCandidates.value)
    val loadedOnce = friendsState.value.loadedOnce
    // A failure counts as failed only when no friends are held. If a cached list exists, it is
    // shown and the error is hidden.
    val friendsFailed = friendsState.value.friendsLoadFailed && friendsState.value.friends.isEmpty()

    CallExceptionsContent(
        forAlways = forAlways,
        people = people,
        groups = groups,
        selectedPeople = selectedPeople.value.toSet(),
        selectedGroups = selectedGroups.value.toSet(),
        friendsLoaded = loadedOnce,
        friendsFailed = friendsFailed,
        onTogglePerson = { id ->
            selectedPeople.value = if (id in selectedPeople.value) {
                selectedPeople.value - id
            } else {
                selectedPeople.value + id
            }
        },
        onToggleGroup = { id ->
            selectedGroups.value = if (id in selectedGroups.value) {
                selectedGroups.value - id
            } else {
                selectedGroups.value + id
            }
        },
        onCancel = onCancel,
        onDone = { onDone(selectedPeople.value, selectedGroups.value) },
        modifier = modifier,
    )
}

/**
 * For example, chosen = ["a", "x"] and found = [a, b] give known = {a, b} and return [x, a, b].
 * Here x has a blank name and no avatar, and strays always come before the found candidates.
 */
private fun withStrays(
    chosen: List<String>,
    found: List<ExceptionCandidate>,
): List<ExceptionCandidate> {
    val known = found.map { it.id }.toSet()
    val strays = chosen.filter { it !in known }.map { ExceptionCandidate(it, "", null) }
    return strays + found
}

/**
 * Full-page picker UI with a People section and a Groups section of checkbox rows, the same top
 * bar for both sides, and a footer that depends on forAlways. It holds no state and reports every
 * tap through its callbacks.
 */
@Composable
fun CallExceptionsContent(
    forAlways: Boolean,
    people: List<ExceptionCandidate>,
    groups: List<ExceptionCandidate>,
    selectedPeople: Set<String>,
    selectedGroups: Set<String>,
    friendsLoaded: Boolean,
    friendsFailed: Boolean = false,
    onTogglePerson: (String) -> Unit,
    onToggleGroup: (String) -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Falcon.colors
    // Fallback names for candidates without a name.
    val unknownPerson = stringResource(R.string.callconn_unknown_person)
    val unknownGroup = stringResource(R.string.callconn_unknown_group)
    Column(modifier.fillMaxSize().background(colors.surface)) {
        ActionTopBar(
            if (forAlways) {
                stringResource(R.string.callconn_always)
            } else {
                stringResource(R.string.callconn_never)
            },
            onCancel,
            stringResource(R.string.action_done),
            true,
            onDone,
        )
        // Bottom padding clears the navigation bar.
        val navBar = WindowInsets.navigationBars.asPaddingValues()
        LazyColumn(contentPadding = PaddingValues(bottom = 24.dp + navBar.calculateBottomPadding())) {
            item(key = "people") {
                SettingsGroup(
                    header = stringResource(R.string.callconn_people),
                    footer = stringResource(
                        if (forAlways) {
                            R.string.callconn_always_footer
                        } else {
                            R.string.callconn_never_footer
                        },
                    ),
                ) {
                    // Strays can make people non-empty before friends load, so the empty states
                    // appear only when there is nothing at all to list.
                    if (people.isEmpty()) {
                        if (!friendsLoaded) {
                            // Before the first friends load, a 52dp blank space holds the place of
                            // one minimum-height row instead of showing a message.
                            Spacer(Modifier.height(52.dp))
                        } else if (friendsFailed) {
                            EmptyLine(stringResource(R.string.friends_load_failed))
                        } else {
                            EmptyLine(stringResource(R.string.callconn_no_friends))
                        }
                    }
                    people.forEachIndexed { index, candidate ->
                        CandidateRow(
                            candidate = candidate,
                            fallbackName = unknownPerson,
                            selected = candidate.id in selectedPeople,
                            showDivider = index < people.lastIndex,
                            onToggle = { onTogglePerson(candidate.id) },
                        )
                    }
                }
            }
            item(key = "groups") {
                SettingsGroup(header = stringResource(R.string.callconn_groups)) {
                    // Groups have no loading or failure state. An empty list always shows the
                    // no-groups text, even while the server fetch is still running.
                    if (groups.isEmpty()) {
                        EmptyLine(stringResource(R.string.callconn_no_groups))
                    }
                    groups.forEachIndexed { index, candidate ->
                        CandidateRow(
                            candidate = candidate,
                            fallbackName = unknownGroup,
                            selected = candidate.id in selectedGroups,
                            showDivider = index < groups.lastIndex,
                            onToggle = { onToggleGroup(candidate.id) },
                        )
                    }
                }
            }
        }
    }
}

/** Message line for an empty list section. */
@Composable
private fun EmptyLine(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 15.dp),
        color = Falcon.colors.textTertiary,
        style = FalconType.subheadline,
    )
}

/** One checkbox row: avatar, name, and an accent tick when selected. */
@Composable
private fun CandidateRow(
    candidate: ExceptionCandidate,
    fallbackName: String,
    selected: Boolean,
    showDivider: Boolean,
    onToggle: () -> Unit,
) {
    val colors = Falcon.colors
    val pressSource = remember { MutableInteractionSource() }
    // Stray ids and unnamed chats have blank names, so they show the fallback text passed in for
    // people or for groups.
    val name = if (candidate.name.isBlank()) fallbackName else candidate.name
    CapFontScale(1.94f) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth()
                .clickable(interactionSource = pressSource, indication = null, role = Role.Checkbox, onClick = onToggle)
                .pressAlpha(pressSource)
                .semantics { this.selected = selected }
                .defaultMinSize(minHeight = 52.dp).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Avatar gets the id as well as the display name and the image, at a size of 36dp.
            Avatar(candidate.id, name, candidate.avatar, 36.dp)
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = colors.textPrimary,
                style = FalconType.body,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Icon(
                Icons.Rounded.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp).alpha(if (selected) 1f else 0f),
                tint = colors.accent,
            )
        }
        if (showDivider) SettingsDivider()
    }
    }
}

/**
 * Preview of the main page in dark appearance with Contacts selected, an Always count of 1 and a
 * Never count of 0.
 */
@Preview(name = "callconn-dark", widthDp = 360, heightDp = 640)
@Composable
private fun CallConnectionDarkPreview() {
    FalconTheme(Appearance.Dark) {
        CallConnectionContent(
            choice = CallConnectionChoice.Contacts, alwaysCount = 1, neverCount = 0,
            enabled = true, onBack = {}, onPick = {}, onExceptions = {},
        )
    }
}

/**
 * The same content as the dark preview, in light appearance, so the two themes can be compared.
 */
@Preview(name = "callconn-light", widthDp = 360, heightDp = 640)
@Composable
private fun CallConnectionLightPreview() {
    FalconTheme(Appearance.Light) {
        CallConnectionContent(
            choice = CallConnectionChoice.Contacts, alwaysCount = 1, neverCount = 0,
            enabled = true, onBack = {}, onPick = {}, onExceptions = {},
        )
    }
}

/**
 * Preview of the Always editor with one selected friend and one unselected group, after friends
 * have loaded.
 */
@Preview(name = "callconn-exceptions-dark", widthDp = 360, heightDp = 640)
@Composable
private fun CallExceptionsPreview() {
    FalconTheme(Appearance.Dark) {
        CallExceptionsContent(
            forAlways = true,
            people = listOf(ExceptionCandidate("friend", "Friend", null)),
            groups = listOf(ExceptionCandidate("group", "My Group", null)),
            selectedPeople = setOf("friend"),
            selectedGroups = emptySet(),
            friendsLoaded = true,
            onTogglePerson = {}, onToggleGroup = {}, onCancel = {}, onDone = {},
        )
    }
}

/*
 * Shows a full-screen dialog where the user picks a person and starts a voice or video call with
 * them. NewCallSheet wraps NewCallContent in a Dialog and slides it up when it first appears.
 * NewCallContent holds the query, the search results, the key of the call being started and an
 * error message. A debounced effect fills the results from the server. Tapping a call button runs
 * start(), which finds or creates a personal chat and then hands a CallPeer to onStartCall.
 * PersonCallRow and CallActionButton draw each person, and callKey decides which single button
 * shows a spinner while every button is disabled.
 */
package org.lorvavex.app.ui.calls

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.calls.CallPeer
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.PhoneMatch
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.canCall
import org.lorvavex.app.data.canVideo
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.pushCurve
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.GoldButtonStyle
import org.lorvavex.app.ui.common.GoldCircleButton
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SectionTitle
import org.lorvavex.app.ui.common.SectionTitleStyle
import org.lorvavex.app.ui.common.dismissKeyboardOnScroll

/** Dialog to start a new call: pick a person to call or video-call;
 *  a personal chat is found or created for the call. */
@Composable
fun NewCallSheet(
    app: AppContainer,
    recent: List<UserBasic>,
    personalChatId: (String) -> String?,
    onChatCreated: (Chat) -> Unit,
    onStartCall: (CallPeer) -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press dismisses the dialog but a tap outside does not. The platform width is turned off
    // and the window does not fit system windows, so the content fills the screen and pads for the
    // status bar, navigation bar and keyboard itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // The state starts hidden and flips to visible in the effect, so AnimatedVisibility sees a
        // change and plays the enter animation on first show; a state created as visible would
        // appear without animating.
        val vis = remember { MutableTransitionState(false) }
        LaunchedEffect(Unit) { vis.targetState = true }
        Box(Modifier.fillMaxSize()) {
            // The slide offset lambda returns the full content height, so the sheet starts just
            // below the screen and rises over 300 ms while fading in over 150 ms. The state is
            // never set back to false, so no exit animation runs and dismissal simply removes the
            // dialog.
            AnimatedVisibility(
                visibleState = vis,
                enter = slideInVertically(tween(300, easing = pushCurve)) { it } + fadeIn(tween(150)),
            ) {
                NewCallContent(
                    app = app,
                    recent = recent,
                    personalChatId = personalChatId,
                    onChatCreated = onChatCreated,
                    onStartCall = onStartCall,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

/** The new-call picker without the dialog around it. */
@Composable
fun NewCallContent(
    app: AppContainer,
    recent: List<UserBasic>,
    personalChatId: (String) -> String?,
    onChatCreated: (Chat) -> Unit,
    onStartCall: (CallPeer) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val ctx = LocalContext.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<UserBasic>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Holds the callKey of the call being set up, or null. While it is non-null, start() ignores
    // taps and every call button is disabled.
    var starting by remember { mutableStateOf<String?>(null) }
    // Message for the error alert; both failed searches and failed chat creation set it.
    var startError by remember { mutableStateOf<String?>(null) }

    // Mutual contacts, shown straight away without a query.
    val friendsState by app.friends.state.collectAsState()
    // Maps friend records into UserBasic so they can use the same rows as recents and search
    // results. It is recomputed only when the friends list itself changes.
    val allFriends = remember(friendsState.friends) {
        friendsState.friends.map {
            UserBasic(
                id = it.id,
                username = it.username,
                displayName = it.displayName,
                avatar = it.avatar,
                isVerified = it.isVerified,
            )
        }
    }
    // Loads the friends list only while the store has never loaded it.
    LaunchedEffect(Unit) {
        // Reads the store's current value rather than the collected one, since this runs only
        // once. runCatching drops a load failure, so the friends section just stays empty.
        if (!app.friends.state.value.loadedOnce) runCatching { app.friends.load(ctx) }
    }

    // Debounced server search; a typed phone number is matched by its hash.
    LaunchedEffect(query) {
        // A trimmed query shorter than MIN_QUERY (2), such as "a" or " a ", clears the results and
        // spinner and leaves the list in its recents-and-friends mode.
        val q = query.trim()
        if (q.length < MIN_QUERY) {
            results = emptyList()
            searching = false
            return@LaunchedEffect
        }
        // The spinner turns on before the 350 ms wait. A new keystroke restarts this effect and
        // cancels the delay, so only a pause in typing reaches the server.
        searching = true
        delay(SEARCH_DELAY_MS)
        try {
            // A phone-like query that yields no hash finds nobody; otherwise match
            // by hash or search by text.
            val hash = PhoneMatch.hashOfTyped(q, PhoneMatch.region(ctx))
            // The cases are checked in order. A phone-like query with no hash gives an empty list
            // without a server call. Any hash is sent to matchContacts as a one-element list, and
            // the results are mapped to their basic form. Anything else becomes a text search.
            when {
                PhoneMatch.looksLikePhone(q) && hash == null -> results = emptyList()
                hash != null -> results = app.api.matchContacts(listOf(hash)).map { it.basic() }
                else -> results = app.api.searchUsers(q)
            }
        } catch (c: CancellationException) {
            // The effect restarts on every keystroke by cancelling the old run;
            // that is not a search failure.
            throw c
        } catch (t: Throwable) {
            // On failure the previous results stay in place and the alert shows the error text.
            startError = t.callError(ctx)
        }
        // Reached after success or an ordinary failure. On cancellation the next run of the effect
        // sets the flag itself.
        searching = false
    }

    // Everything a "tap person -> call" needs.
    fun start(person: UserBasic, video: Boolean) {
        // Only one call start at a time. starting is set synchronously before the coroutine
        // launches, so an immediate second tap already sees it.
        if (starting != null) return
        FalconHaptics.tap(haptics)
        starting = callKey(person, video)
        scope.launch {
            // Reuse the existing personal chat, if there is one.
            var chatId: String? = personalChatId(person.id)
            if (chatId == null) {
                // No chat yet: create one.
                runCatching { app.api.personalChat(person.id) }
                    .onSuccess { created -> chatId = created.id; onChatCreated(created) }
                    .onFailure {
                        startError = it.callError(ctx)
                        starting = null
                        return@launch
                    }
            }
            // By this point chatId holds either the looked-up id or the id of the newly created
            // chat.
            onStartCall(CallPeer(person.id, person.displayName, video, chatId))
            // Clearing the key re-enables every call button and removes the spinner.
            starting = null
        }
    }

    // Uses the same trim and threshold as the search effect, so the list shows recents and friends
    // exactly when results were cleared.
    val minimized = query.trim().length < MIN_QUERY
    // Empty query: recent people first, then callable friends not already among the recents.
    val recentBasics = recent.filter { it.callable }
    val found = results.filter { it.callable }
    val friends = allFriends
        .filter { f -> recentBasics.none { it.id == f.id } }
        .filter { it.callable }

    // testTagsAsResourceId exposes tags such as "newcall.search" and "newcall.voice.<username>" as
    // resource ids for UI automation.
    Box(modifier.fillMaxSize().background(c.chatsBackground).semantics { testTagsAsResourceId = true }) {
        Column(Modifier.fillMaxSize().statusBarsPadding()) {
            CenteredTitleBar(
                title = stringResource(R.string.newcall_title),
                trailing = {
                    GoldCircleButton(
                        Icons.Filled.Close,
                        onClick = onDismiss,
                        contentDescription = stringResource(R.string.a11y_close),
                        size = 44.dp,
                        iconSize = 20.dp,
                        style = GoldButtonStyle.Elevated(0.3f),
                        iconTint = c.chatsGold,
                    )
                },
                titleStyle = FalconType.headline,
                padding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
            )

            // Each edit updates query, which restarts the search effect.
            SearchPill(
                value = query,
                onValueChange = { query = it },
                placeholder = stringResource(R.string.newcall_search_hint),
                testTag = "newcall.search",
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                height = 44.dp,
                textStyle = FalconType.body,
            )

            // weight takes the height left under the title and search bar; imePadding keeps the
            // last rows above the keyboard.
            LazyColumn(
                Modifier.weight(1f).imePadding().dismissKeyboardOnScroll(),
                // Clears the system navigation bar.
                contentPadding = PaddingValues(
                    bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + 16.dp,
                ),
            ) {
                // Branch order matters. While a new search runs, earlier non-empty results stay
                // visible, and the spinner shows only when nothing is found yet. After a failed
                // search that leaves nothing, "nobody found" is shown under the alert.
                if (minimized) {
                    if (recentBasics.isNotEmpty()) {
                        item { NewCallSection(stringResource(R.string.calls_tab_recents)) }
                        // The section prefix keeps item keys unique within the LazyColumn even if
                        // the same id appeared in more than one list.
                        items(recentBasics, key = { "recent-" + it.id }) { u ->
                            PersonCallRow(u, starting, { p, v -> callKey(p, v) }) { v -> start(u, v) }
                        }
                    }
                    if (friends.isNotEmpty()) {
                        item { NewCallSection(stringResource(R.string.section_friends)) }
                        items(friends, key = { "friend-" + it.id }) { u ->
                            PersonCallRow(u, starting, { p, v -> callKey(p, v) }) { v -> start(u, v) }
                        }
                    }
                } else if (searching && found.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp), c.chatsGold, strokeWidth = 2.5.dp)
                        }
                    }
                } else if (found.isEmpty()) {
                    item {
                        Text(
                            stringResource(R.string.newcall_nobody_found),
                            color = c.chatsTextSecondary,
                            style = FalconType.subheadline,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 24.dp),
                        )
                    }
                } else {
                    items(found, key = { "found-" + it.id }) { u ->
                        PersonCallRow(u, starting, { p, v -> callKey(p, v) }) { v -> start(u, v) }
                    }
                }
            }
        }
    }

    // The alert stays up while startError is non-null; dismissing it clears the message.
    startError?.let { message ->
        FalconAlert(message = message, onDismiss = { startError = null }, title = stringResource(R.string.error_title))
    }
}

@Composable
internal fun NewCallSection(title: String) {
    // Section header whose 20 dp start padding lines up with the person rows below it.
    SectionTitle(
        text = title,
        style = SectionTitleStyle.Plain,
        contentPadding = PaddingValues(start = 20.dp, top = 14.dp, end = 16.dp, bottom = 4.dp),
    )
}

/** Key of the call being started, per person and call kind. */
internal fun callKey(person: UserBasic, video: Boolean) =
    "${person.id}|${if (video) "video" else "voice"}"

/**
 * One person row. The voice and video buttons appear only where canCall or canVideo allows them. A
 * button spins only when starting equals its own key, so "42|video" marks just that person's video
 * button. All buttons are disabled while any call is starting.
 */
@Composable
private fun PersonCallRow(
    person: UserBasic,
    starting: String?,
    callKey: (UserBasic, Boolean) -> String,
    onCall: (Boolean) -> Unit,
) {
    val c = Falcon.colors
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is 46 dp wide, a number that the divider inset below depends on.
            Avatar(person.id, person.displayName, person.avatar, size = 46.dp)
            // mergeDescendants: the row reads as "Name, @username" instead of the
            // display name and the @handle as two separate focus stops.
            Column(
                Modifier.weight(1f).semantics(mergeDescendants = true) {},
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    person.displayName,
                    color = c.chatsText,
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "@${person.username}",
                    color = c.chatsTextSecondary,
                    style = FalconType.footnote,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (person.canCall) {
                CallActionButton(
                    video = false,
                    busy = starting == callKey(person, false),
                    enabled = starting == null,
                    testTag = "newcall.voice." + person.username,
                ) { onCall(false) }
            }
            if (person.canVideo) {
                CallActionButton(
                    video = true,
                    busy = starting == callKey(person, true),
                    enabled = starting == null,
                    testTag = "newcall.video." + person.username,
                ) { onCall(true) }
            }
        }
        // The 78 dp start inset is 20 dp of row padding, plus the 46 dp avatar, plus 12 dp of
        // spacing, so the divider begins under the name text.
        Box(
            Modifier
                .padding(start = 78.dp, end = 16.dp)
                .fillMaxWidth()
                .height(Dp.Hairline)
                .background(c.chatsDivider),
        )
    }
}

/** Round voice or video call button; shows a spinner while the call is starting. */
@Composable
private fun CallActionButton(video: Boolean, busy: Boolean, enabled: Boolean, testTag: String, onClick: () -> Unit) {
    val c = Falcon.colors
    val interaction = remember { MutableInteractionSource() }
    // indication = null removes the press ripple, and enabled = false makes taps do nothing.
    // onClickLabel gives accessibility services a voice-call or video-call action label, which is
    // why the icon itself has no description.
    Box(
        Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(c.chatsGold.copy(alpha = 0.12f))
            .border(1.dp, c.chatsGold.copy(alpha = 0.4f), CircleShape)
            .testTag(testTag)
            .clickable(interaction, indication = null, enabled = enabled, role = Role.Button,
                onClickLabel = stringResource(if (video) R.string.calls_video_call else R.string.calls_voice_call),
                onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the icon. Because starting is set at the same time, the button is
        // also disabled and cannot be tapped again.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), c.chatsGold, strokeWidth = 2.dp)
        } else {
            Icon(
                if (video) Icons.Filled.Videocam else Icons.Filled.Call,
                null,
                Modifier.size(20.dp),
                c.chatsGold,
            )
        }
    }
}

/** A person that can take a voice or a video call. */
private val UserBasic.callable: Boolean
    get() = canCall || canVideo

/**
 * The shortest trimmed query that triggers a server search; the list mode switch in NewCallContent
 * uses it as well.
 */
private const val MIN_QUERY = 2
/**
 * Debounce pause in milliseconds between the last keystroke and the server request.
 */
private const val SEARCH_DELAY_MS = 350L

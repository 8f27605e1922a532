/*
 * Shows the signed-in account and the other saved accounts, and lets the user switch to one,
 * forget one or add another. Taps go through switchTo, which records the target in switchingId,
 * saves the current account's key via warnIfKeyLost, then asks AppContainer to switch and reacts
 * to the returned outcome. switchingId is the one piece of shared state: it blocks new switches
 * and the add action, disables every other-account row and its swipe, and puts a spinner on the
 * row being switched to. AccountRow draws each entry as an avatar, name, handle, optional spinner
 * and a hairline.
 */
package org.lorvavex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PersonAddAlt
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.SavedAccount
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow
import org.lorvavex.app.ui.common.SwipeAction
import org.lorvavex.app.ui.common.SwipeRevealRow
import org.lorvavex.app.ui.common.dismissSwipeRowsOnScroll
import org.lorvavex.app.ui.common.pressAlpha

/**
 * Saved accounts and quick switching.
 *
 * Other saved accounts are switched to with a tap and forgotten with a swipe.
 */
@Composable
fun AccountsScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onSwitched: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Both are StateFlow-backed, so the screen recomposes whenever the signed-in user or the saved
    // list changes, including after a forget or a switch.
    val me by app.me.collectAsState()
    val accounts by app.accounts.saved.collectAsState()
    // Id of the account whose switch is in flight, or null when idle.
    var switchingId by remember { mutableStateOf<String?>(null) }

    // When me is null the comparison is against null, and since SavedAccount ids are non-null
    // strings every saved account ends up in this list.
    val others = accounts.filterNot { it.id == me?.id }
    // Strings are resolved here in composition because stringResource is composable and cannot be
    // called from the coroutines and click lambdas below.
    val offlineText = stringResource(R.string.accounts_offline)
    val expiredText = stringResource(R.string.accounts_expired)
    val switchFailedText = stringResource(R.string.accounts_switch_failed)
    val removeText = stringResource(R.string.accounts_forget)
    val keyNotSavedText = stringResource(R.string.accounts_key_not_saved)

    // Runs before the current account is left, so the notice about its key not being saved appears
    // while the user can still act on it.
    suspend fun warnIfKeyLost() {
        if (!app.rememberCurrentAccount()) Notices.show(keyNotSavedText)
    }

    fun switchTo(account: SavedAccount) {
        // Ignore taps while a switch is in progress.
        if (switchingId != null) return
        // Set synchronously before launching, so a second tap in the same frame already sees a
        // non-null id and returns early.
        switchingId = account.id
        scope.launch {
            warnIfKeyLost()
            // Done and Offline both leave the screen through onSwitched, with Offline also showing
            // a notice; NeedsPassword and TryAgain keep the user here with a notice.
            when (app.switchAccount(account)) {
                AppContainer.AccountSwitch.Done -> {
                    FalconHaptics.success(haptics)
                    onSwitched()
                }
                AppContainer.AccountSwitch.Offline -> {
                    Notices.show(offlineText)
                    onSwitched()
                }
                AppContainer.AccountSwitch.NeedsPassword ->
                    Notices.show(expiredText)
                AppContainer.AccountSwitch.TryAgain -> {
                    FalconHaptics.warning(haptics)
                    Notices.show(switchFailedText)
                }
            }
            // Cleared after every outcome branch, which re-enables the rows and swipes and hides
            // the spinner.
            switchingId = null
        }
    }

    fun addAnother() {
        // Adding is blocked while a switch is running, but it does not set switchingId itself.
        if (switchingId != null) return
        scope.launch {
            warnIfKeyLost()
            // Signs out with keepAccount = true after warnIfKeyLost has run, leaving the rest of
            // the flow to AppContainer.
            app.signOut(keepAccount = true)
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .background(c.surface)
            .semantics { testTagsAsResourceId = true },
    ) {
        SettingsTopBar(title = stringResource(R.string.accounts_title), onBack = onBack)

        LazyColumn(
            modifier = Modifier.fillMaxSize().dismissSwipeRowsOnScroll(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The current-account section is emitted only when a user is signed in; its stable key
            // keeps it distinct from the "others" item.
            me?.let { user ->
                item(key = "current") {
                    SettingsGroup(header = stringResource(R.string.accounts_this)) {
                        AccountRow(
                            id = user.id,
                            displayName = user.displayName,
                            username = user.username,
                            avatarUrl = user.avatar,
                            last = true,
                        )
                    }
                }
            }

            item(key = "others") {
                // listOfNotNull drops the swipe hint when there are no other accounts, so the
                // footer is two paragraphs with zero others and three with one or more, separated
                // by blank lines.
                val footer = listOfNotNull(
                    stringResource(R.string.accounts_switch_footer),
                    if (others.isNotEmpty()) stringResource(R.string.accounts_swipe_footer) else null,
                    stringResource(R.string.accounts_add_footer),
                ).joinToString("\n\n")
                SettingsGroup(
                    header = stringResource(R.string.accounts_other),
                    footer = footer,
                ) {
                    // Placeholder text shown instead of rows when no other saved account exists;
                    // the add row below still appears.
                    if (others.isEmpty()) {
                        Text(
                            stringResource(R.string.accounts_none),
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            color = c.textTertiary,
                            style = FalconType.subheadline,
                        )
                    }
                    for (account in others) {
                        // Swiping is disabled during a switch; the forget action updates the saved
                        // list, whose flow then recomposes the screen without this row.
                        SwipeRevealRow(
                            actions = listOf(
                                SwipeAction(
                                    title = removeText,
                                    icon = Icons.Outlined.Delete,
                                    color = c.danger,
                                    onClick = {
                                        FalconHaptics.warning(haptics)
                                        app.accounts.forget(account.id)
                                    },
                                ),
                            ),
                            enabled = switchingId == null,
                        ) {
                            // last = false on every row here because the add row always follows,
                            // so each account gets a hairline beneath it.
                            AccountRow(
                                id = account.id,
                                displayName = account.displayName,
                                username = account.username,
                                avatarUrl = account.avatar,
                                last = false,
                                busy = switchingId == account.id,
                                enabled = switchingId == null,
                                onClick = { switchTo(account) },
                            )
                        }
                    }
                    // Final row of the group, so its own divider is turned off.
                    SettingsRow(
                        title = stringResource(R.string.accounts_add),
                        icon = Icons.Outlined.PersonAddAlt,
                        tint = SettingsTint.account,
                        modifier = Modifier.testTag("accounts.add"),
                        onClick = { addAnother() },
                        showDivider = false,
                        trailing = RowTrailing.None,
                    )
                }
            }
        }
    }
}

/** One account. Rows are flat inset rows: same background, separation by a hairline. */
@Composable
private fun AccountRow(
    id: String,
    displayName: String,
    username: String,
    avatarUrl: String?,
    last: Boolean,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
) {
    // Draws one account row; a null onClick makes it a display-only row, as used for the current
    // account.
    val c = Falcon.colors
    val interaction = remember { MutableInteractionSource() }
    // A blank display name falls back to the username, so "  " with username "kim" shows "kim" as
    // the name.
    val name = displayName.ifBlank { username }

    CapFontScale(1.94f) {
        Column(modifier.fillMaxWidth().background(c.surfaceSecondary)) {
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (onClick != null) {
                        // The ripple is turned off; press feedback comes from pressAlpha reading
                        // the same interaction source, and enabled = false blocks clicks while a
                        // switch runs.
                        Modifier.clickable(
                            interactionSource = interaction,
                            indication = null,
                            enabled = enabled,
                            onClick = onClick,
                        )
                    } else {
                        // Without onClick nothing emits into the interaction source, so pressAlpha
                        // never reacts on this row.
                        Modifier
                    },
                )
                .pressAlpha(interaction)
                .defaultMinSize(minHeight = 52.dp)
                .padding(horizontal = 16.dp, vertical = 10.dp)
                .testTag("accounts.row.$id"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar receives the resolved name, so a blank display name still yields the username
            // here.
            Avatar(id = id, name = name, path = avatarUrl, size = 32.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                Text(
                    name,
                    style = FalconType.subheadline,
                    color = c.textPrimary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The handle is always shown with a leading "@", even when it also served as the
                // name above.
                Text(
                    "@$username",
                    style = FalconType.caption1,
                    color = c.textTertiary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Only the row whose id equals switchingId passes busy = true, so at most one spinner
            // is visible.
            if (busy) {
                Spacer(Modifier.width(8.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = c.accent,
                )
            }
        }
        // The hairline starts at 60dp, which is 16dp padding plus the 32dp avatar plus the 12dp
        // spacing, aligning it with the text column.
        if (!last) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 60.dp, end = 16.dp)
                    .height(0.5.dp)
                    .background(c.border),
            )
        }
    }
    } // CapFontScale
}

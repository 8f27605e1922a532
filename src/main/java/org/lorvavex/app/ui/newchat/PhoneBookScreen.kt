/*
 * Shows the device's contacts as a chat picker, split into people registered on the service and
 * people who can only be invited. Access to contacts is gated by a sync preference and the
 * READ_CONTACTS permission. PhoneBookScreen keeps the current ContactsAccess in a state holder and
 * picks a view from it: SyncOff, Denied, Intro, or the searchable list for any other value.
 * Changing that access value recomposes the view choice and also restarts the effect that
 * refreshes the view model's book with the new read capability. Tapping a registered row opens a
 * chat through the view model, and tapping any other row shares an invite text.
 */
package org.lorvavex.app.ui.newchat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.outlined.NoEncryption
import androidx.compose.material.icons.outlined.PersonOff
import androidx.compose.material.icons.outlined.PersonSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.goldTint
import org.lorvavex.app.ui.common.Avatar
import org.lorvavex.app.ui.common.CenteredTitleBar
import org.lorvavex.app.ui.common.EmptyPreset
import org.lorvavex.app.ui.common.EmptyState
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.GoldPillButton
import org.lorvavex.app.ui.common.LoadingCenter
import org.lorvavex.app.ui.common.PersonRow
import org.lorvavex.app.ui.common.PillStyle
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SearchPill
import org.lorvavex.app.ui.common.SearchStyle
import org.lorvavex.app.ui.common.SectionTitle
import org.lorvavex.app.ui.common.SectionTitleStyle
import org.lorvavex.app.ui.common.text
import org.lorvavex.app.ui.contacts.ContactsAccess
import org.lorvavex.app.ui.contacts.rememberContactsAccess

/**
 * onBack is wired to the Done text in the title bar, and onOpenChat is handed to the view model's
 * open call. The function itself never navigates.
 */
@Composable
fun PhoneBookScreen(
    app: AppContainer,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    /** Opened from the row shown when the own phone number is missing. */
    onPhone: () -> Unit = {},
) {
    val colors = Falcon.colors
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // The view model comes from viewModel() with a factory built from app, so the same instance is
    // returned across recompositions and configuration changes.
    val model: PhoneBookViewModel =
        viewModel(factory = PhoneBookViewModel.factory(app))
    // collectAsStateWithLifecycle stops collecting the book state while the lifecycle is below
    // STARTED.
    val state by model.book.state.collectAsStateWithLifecycle()

    // access is writable state: assigning access.value recomposes the when below and restarts the
    // LaunchedEffect keyed on it.
    val access = rememberContactsAccess(model.prefs)
    // asking is true from launching the permission dialog until its result arrives, and drives the
    // busy label on Intro's button.
    var asking by remember { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The granted flag is ignored. Access is recomputed from the context and prefs instead, so
        // grant and denial both take the same path into the view choice.
        asking = false
        access.value = org.lorvavex.app.ui.contacts.contactsAccess(ctx, model.prefs)
    }

    // permissionAsked is written before the launch, so it is already set when the result callback
    // recomputes access.
    fun requestPermission() {
        model.prefs.permissionAsked = true
        asking = true
        launcher.launch(Manifest.permission.READ_CONTACTS)
    }

    // Re-check the own phone number whenever the screen resumes.
    val lifecycle = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner, and the observer is removed on dispose, so a new
    // owner never ends up with two observers. Adding an observer to an already resumed lifecycle
    // still delivers ON_RESUME, so recheckPhone also runs on first display.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.recheckPhone()
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }

    // Keyed on Unit, start runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.start() }
    // refresh runs on first composition and again whenever access changes, for example after a
    // grant moves it away from NotAsked.
    LaunchedEffect(access.value) { model.refresh(access.value.canRead) }

    // The keyboard inset overlaps the navigation bar, so the larger of the two is used rather than
    // their sum, then converted from pixels to dp. For example, nav 48px and ime 800px at density
    // 2.0 give 400dp.
    val bottomPad = with(density) {
        maxOf(
            WindowInsets.navigationBars.getBottom(this),
            WindowInsets.ime.getBottom(this),
        ).toDp()
    }
    // The invite text is resolved here because stringResource is composable and cannot be called
    // inside the onClick lambda that uses it.
    val inviteText = stringResource(R.string.newchat_book_invite_text)

    // The filters read the query inside the view model. Keying remember on both the list and the
    // query recomputes them only when either one changes.
    val registered = remember(state.registered, model.query) {
        model.filterRegistered(state.registered)
    }
    val others = remember(state.others, model.query) {
        model.filterOthers(state.others)
    }

    // testTagsAsResourceId exposes the testTag values below as resource IDs for UI Automator.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .semantics { testTagsAsResourceId = true }
            .background(colors.surface),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The Done text passes indication = null, so it gives no ripple, and it simply calls
            // onBack.
            CenteredTitleBar(
                title = stringResource(R.string.newchat_book_title),
                modifier = Modifier.statusBarsPadding(),
                trailing = {
                    val done = remember { MutableInteractionSource() }
                    Text(
                        stringResource(R.string.action_done),
                        color = colors.accent,
                        style = FalconType.body,
                        maxLines = 1,
                        modifier = Modifier
                            .clickable(
                                interactionSource = done, indication = null, onClick = onBack,
                            )
                            .padding(vertical = 12.dp),
                    )
                },
                sideWidth = 72.dp,
                padding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
                titleColor = colors.textPrimary,
            )
            when (access.value) {
                // Sync is turned on first, then access is recomputed. The permission dialog is
                // launched only if the new value is NotAsked; any other result is handled by the
                // when on the next recomposition.
                ContactsAccess.Off -> SyncOff(onEnable = {
                    model.prefs.syncContacts = true
                    access.value = org.lorvavex.app.ui.contacts.contactsAccess(ctx, model.prefs)
                    if (access.value == ContactsAccess.NotAsked) requestPermission()
                })
                // Opening system settings does not change access.value here.
                ContactsAccess.Denied -> Denied(onSettings = { openAppSettings(ctx) })
                // Intro receives the asking flag so its button shows a busy state during the
                // dialog.
                ContactsAccess.NotAsked -> Intro(
                    asking = asking,
                    onAllow = ::requestPermission,
                )
                else -> if (state.syncing && state.registered.isEmpty() && state.others.isEmpty()) {
                    // The spinner shows only while syncing with both unfiltered lists empty. Once
                    // any contact has arrived, the list is shown even though syncing continues. A
                    // query that filters everything out shows the empty text, not the spinner.
                    LoadingCenter()
                } else {
                    // Typing writes model.query, which re-keys the two filtered lists above.
                    SearchPill(
                        value = model.query,
                        onValueChange = { model.query = it },
                        placeholder = stringResource(R.string.newchat_search_placeholder),
                        testTag = "book.search",
                        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                        style = SearchStyle.Glass,
                        height = 44.dp,
                    )
                    // The bottom padding is 16dp plus bottomPad, so the last row can scroll clear
                    // of the navigation bar or keyboard.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 16.dp + bottomPad),
                    ) {
                        // Shown while the view model reports a missing own phone number.
                        if (model.needsPhone) {
                            // This row depends only on model.needsPhone, so it can appear above
                            // the sections or above the empty text.
                            item(key = "no-phone") { NoPhoneRow(onClick = onPhone) }
                        }

                        // Registered contacts
                        if (registered.isNotEmpty()) {
                            // Headers use fixed keys, while rows prefix "r" or "o". This keeps a
                            // registered id from colliding with a contact key or a header key.
                            // LazyColumn requires unique keys, so the same id repeated within one
                            // section would make it throw.
                            item(key = "registered") {
                                SectionTitle(
                                    text = stringResource(R.string.newchat_book_registered, registered.size),
                                    style = SectionTitleStyle.Caps,
                                )
                            }
                            items(
                                registered.size,
                                key = { "r" + registered[it].id },
                            ) { i ->
                                val user = registered[i]
                                // While any open is in progress (opening not null), every row is
                                // disabled, and only the row whose id matches opening shows the
                                // Busy trailing. The subtitle is "@alice" for username "alice" and
                                // null for a blank username.
                                PersonRow(
                                    leading = {
                                        Avatar(user.id, user.displayName, user.avatar, size = 42.dp)
                                    },
                                    title = user.displayName,
                                    onClick = { model.open(user, onOpenChat) },
                                    modifier = Modifier.testTag("book.user." + user.username),
                                    trailing = if (model.opening == user.id) {
                                        RowTrailing.Busy
                                    } else {
                                        RowTrailing.Chevron
                                    },
                                    subtitle = user.username.takeIf { it.isNotBlank() }?.let { "@$it" },
                                    titleWeight = FontWeight.Medium,
                                    minHeight = 72.dp,
                                    subtitleSpacing = 2.dp,
                                    enabled = model.opening == null,
                                )
                            }
                        }

                        // Contacts not yet registered
                        if (others.isNotEmpty()) {
                            item(key = "others") {
                                SectionTitle(
                                    text = stringResource(R.string.newchat_book_others, others.size),
                                    style = SectionTitleStyle.Caps,
                                )
                            }
                            items(
                                others.size,
                                key = { "o" + others[it].key },
                            ) { i ->
                                val contact = others[i]
                                // A contact with no numbers gets a null subtitle.
                                val phone = contact.phones.firstOrNull()
                                // Every invite row passes the same inviteText, whichever contact
                                // is tapped.
                                PersonRow(
                                    leading = {
                                        // The name is only the contact's number.
                                        Avatar(
                                            contact.key, contact.name, null, size = 42.dp,
                                            phoneOnly = contact.name == contact.phones.firstOrNull(),
                                        )
                                    },
                                    title = contact.name,
                                    onClick = { model.invite(ctx, inviteText) },
                                    subtitle = phone,
                                    trailing = RowTrailing.Custom {
                                        Text(
                                            stringResource(R.string.newchat_book_invite),
                                            color = colors.accent,
                                            maxLines = 1,
                                            style = FalconType.footnote.copy(
                                                fontWeight = FontWeight.SemiBold,
                                            ),
                                        )
                                    },
                                    titleWeight = FontWeight.Medium,
                                    minHeight = 72.dp,
                                    subtitleSpacing = 2.dp,
                                )
                            }
                        }

                        // The empty text appears when both filtered lists are empty. That covers
                        // an empty phone book and a search with no match alike.
                        if (registered.isEmpty() && others.isEmpty()) {
                            item(key = "empty") {
                                Text(
                                    text = stringResource(R.string.newchat_book_empty),
                                    color = colors.textSecondary,
                                    style = FalconType.subheadline,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 20.dp, vertical = 24.dp),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The alert is drawn after the Box, on top of any view. Dismissing it clears model.failure,
    // which removes it on the next recomposition.
    model.failure?.let { reason ->
        FalconAlert(
            title = stringResource(R.string.error_title),
            message = reason.text(),
            onDismiss = { model.failure = null },
        )
    }
}

/**
 * The "package" URI points the settings screen at this app's own details page.
 * FLAG_ACTIVITY_NEW_TASK lets the call work from a non-activity context.
 */
private fun openAppSettings(ctx: Context) {
    // runCatching swallows any exception from startActivity, such as no activity handling the
    // intent, so the tap does nothing instead of crashing.
    runCatching {
        ctx.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", ctx.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * Explains the contacts permission before asking for it.
 */
@Composable
private fun Intro(asking: Boolean, onAllow: () -> Unit) {
    val colors = Falcon.colors
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CapFontScale(1.94f) {
            Column(
                modifier = Modifier.padding(horizontal = 34.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // The icon is decorative (null contentDescription). It is tinted white before
                // goldTint is applied with the accent gradient.
                Icon(
                    imageVector = Icons.Outlined.PersonSearch,
                    contentDescription = null,
                    modifier = Modifier
                        .size(52.dp)
                        .goldTint(colors.accentGradient),
                    tint = Color.White,
                )
                Text(
                    text = stringResource(R.string.newchat_book_intro_title),
                    color = colors.textPrimary,
                    style = FalconType.title3.copy(fontWeight = FontWeight.Bold),
                )
                Text(
                    text = stringResource(R.string.newchat_book_intro_text),
                    color = colors.textSecondary,
                    style = FalconType.footnote,
                    textAlign = TextAlign.Center,
                )
                // While asking is true, the button shows busyText instead of the allow label.
                GoldPillButton(
                    text = stringResource(R.string.newchat_book_allow),
                    onClick = onAllow,
                    style = PillStyle.Filled,
                    busyText = stringResource(R.string.newchat_book_asking),
                    busy = asking,
                )
            }
        }
    }
}

/**
 * Shown when the sync preference is off. onEnable both turns it on and may start the permission
 * request.
 */
@Composable
private fun SyncOff(onEnable: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        EmptyState(
            icon = Icons.Outlined.PersonOff,
            title = stringResource(R.string.gate_off_title),
            preset = EmptyPreset.Plain,
            text = stringResource(R.string.gate_off_text),
        ) {
            // The testTag lets UI tests find the enable button through the resource IDs exposed on
            // the screen root.
            GoldPillButton(
                text = stringResource(R.string.gate_off_button),
                onClick = onEnable,
                style = PillStyle.Filled,
                modifier = Modifier.testTag("book.enable"),
            )
        }
    }
}

/**
 * Shown after the permission was refused. The only action here is opening app settings, with an
 * outlined rather than filled button.
 */
@Composable
private fun Denied(onSettings: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        EmptyState(
            icon = Icons.Outlined.NoEncryption,
            title = stringResource(R.string.newchat_book_denied_title),
            preset = EmptyPreset.Plain,
            text = stringResource(R.string.newchat_book_denied_text),
        ) {
            GoldPillButton(
                text = stringResource(R.string.newchat_book_settings),
                onClick = onSettings,
                style = PillStyle.Outline,
            )
        }
    }
}

/**
 * The whole row is clickable with no ripple. Its text column takes weight(1f), so it fills the
 * width left after the 22dp icon and the 12dp gap.
 */
@Composable
private fun NoPhoneRow(onClick: () -> Unit) {
    val colors = Falcon.colors
    CapFontScale(1.94f) {
        val src = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = src, indication = null, onClick = onClick,
                )
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Error,
                contentDescription = null,
                tint = colors.accent,
                modifier = Modifier.size(22.dp),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = stringResource(R.string.newchat_book_no_phone_title),
                    color = colors.textPrimary,
                    style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(
                    text = stringResource(R.string.newchat_book_no_phone_text),
                    color = colors.textSecondary,
                    style = FalconType.footnote,
                )
            }
        }
    }
}

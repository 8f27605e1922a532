/*
 * Edits the signed-in user's profile: name and bio, username, photo or video avatar, name colour
 * and birth date. The screen keeps a local copy of the user in me, which follows app.me but can
 * also be written directly. The photo, video, colour and date helpers update me, so the screen
 * shows changes without waiting for app.me. Name and bio are held in their own text states and are
 * sent in one updateProfile call from the Done action. The other fields are saved through separate
 * helpers, each launched in the screen's coroutine scope. The uploading flag blocks the photo and
 * video rows while an upload or removal runs.
 */
package org.lorvavex.app.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.User
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.chat.nameColor
import org.lorvavex.app.ui.common.AvatarKind
import org.lorvavex.app.ui.common.AvatarPickerSheet
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.explain
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Edit my profile: name and bio (saved together), username, photo, emoji or video avatar,
 * name colour and birth date.
 */
@Composable
fun EditProfileScreen(container: AppContainer, onBack: () -> Unit, onOpenUsername: () -> Unit) {
    val app = container
    val colors = Falcon.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // The live profile from the app container. The screen shows the local copy below, not this
    // value directly.
    val current by app.me.collectAsState()
    // The local copy starts from current and is replaced whenever current changes. Helpers may
    // also set it directly for an immediate update, for example a new name colour.
    val me = remember { mutableStateOf<User?>(current) }
    LaunchedEffect(current) { me.value = current }
    // A snapshot of the local copy taken in this composition. Click lambdas use this snapshot, not
    // a later value.
    val profile = me.value

    // Name and bio are seeded only once, since remember has no key. If the profile is still null
    // at first composition, both fields start empty and are not refilled when the profile arrives.
    val name = remember { mutableStateOf(profile?.displayName.orEmpty()) }
    val bio = remember { mutableStateOf(profile?.bio.orEmpty()) }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    val pickingDate = remember { mutableStateOf(false) }

    // A cancelled video pick returns null and nothing happens. Otherwise uploading is set before
    // the launch, and the flag is passed on so the upload step can clear it.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            uploading.value = true
            scope.launch { uploadVideoAvatar(context, uri, uploading, app, haptics, me) }
        }
    }

    Column(Modifier.fillMaxSize().background(colors.surface)) {
        SettingsTopBar(stringResource(R.string.settings_my_profile), onBack = onBack) {
            // Done is enabled only when no save is running and the trimmed name would not be
            // blank.
            SettingsBarAction(stringResource(R.string.edit_profile_done), enabled = !saving.value && name.value.isNotBlank()) {
                saving.value = true
                scope.launch {
                    // Name and bio are trimmed and sent together. On success the new user is
                    // stored and the screen is left. On failure a notice is shown, using the
                    // connection hint when the error has no better explanation.
                    runCatching { app.api.updateProfile(displayName = name.value.trim(), bio = bio.value.trim()) }
                        .onSuccess { user ->
                            app.updateMe(user)
                            onBack()
                        }
                        .onFailure { Notices.show(it.explain(context.getString(R.string.common_failed_check_connection))) }
                    // Runs after either outcome, so the action is enabled again after a failure.
                    // On success it runs after onBack.
                    saving.value = false
                }
            }
        }
        Column(Modifier.verticalScroll(rememberScrollState())) {
            SettingsGroup(footer = stringResource(R.string.edit_profile_name_footer)) {
                SettingsField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    placeholder = stringResource(R.string.edit_profile_name),
                    modifier = Modifier.testTag("editProfile.name"),
                )
                SettingsField(
                    value = bio.value,
                    onValueChange = { bio.value = it },
                    placeholder = stringResource(R.string.edit_profile_bio),
                    modifier = Modifier.testTag("editProfile.bio"),
                    singleLine = false,
                    showDivider = false,
                )
            }
            SettingsGroup {
                // Shows the username with an @ prefix, or no value when there is no username.
                org.lorvavex.app.ui.common.SettingsRow(
                    title = stringResource(R.string.change_username_title),
                    icon = Icons.Outlined.AlternateEmail,
                    tint = colors.accent,
                    value = profile?.username?.let { "@$it" },
                    modifier = Modifier.testTag("editProfile.username"),
                    onClick = onOpenUsername,
                )
                // Opens the avatar picker sheet, unless an upload is running.
                org.lorvavex.app.ui.common.SettingsRow(
                    title = stringResource(R.string.edit_profile_photo),
                    icon = Icons.Outlined.PhotoCamera,
                    tint = colors.accent,
                    modifier = Modifier.testTag("editProfile.photo"),
                    onClick = if (uploading.value) null else ({ picking.value = true }),
                )
                // The same row toggles its action. With a video avatar it removes the video, and
                // without one it opens the video-only picker.
                org.lorvavex.app.ui.common.SettingsRow(
                    title = stringResource(if (profile?.avatarVideo != null) R.string.edit_profile_video_remove else R.string.edit_profile_video),
                    icon = Icons.Outlined.Videocam,
                    tint = colors.accent,
                    modifier = Modifier.testTag("editProfile.video"),
                    onClick = if (uploading.value) null else ({
                        if (profile?.avatarVideo != null) {
                            scope.launch { editProfileDeleteAvatarVideo(app, me, context) }
                        } else {
                            pickVideo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                        }
                    }),
                )
                // Shows the stored birthday string as it is. A tap opens the date dialog.
                org.lorvavex.app.ui.common.SettingsRow(
                    title = stringResource(R.string.edit_profile_birth_date),
                    icon = Icons.Outlined.Cake,
                    tint = colors.accent,
                    value = profile?.birthday,
                    modifier = Modifier.testTag("editProfile.birthDate"),
                    onClick = { pickingDate.value = true },
                    showDivider = false,
                )
            }
            SettingsGroup(header = stringResource(R.string.edit_profile_name_color)) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // Ten colour swatches with indices 0 to 9. Each is drawn by nameColor with a
                    // null second argument, and the one equal to the profile's nameColor gets a
                    // border.
                    for (i in 0 until 10) {
                        val selected = profile?.nameColor == i
                        Box(
                            Modifier
                                .size(26.dp)
                                .clip(CircleShape)
                                .background(nameColor(i, null))
                                .then(if (selected) Modifier.border(2.dp, colors.textPrimary, CircleShape) else Modifier)
                                .testTag("editProfile.color.$i")
                                .clickable {
                                    // The old colour is read before the local copy changes,
                                    // because the helper needs it to restore the colour on
                                    // failure.
                                    val old = profile?.nameColor
                                    // Shown at once; editProfileSetNameColor puts the old one back on failure.
                                    if (profile != null) me.value = profile.copy(nameColor = i)
                                    // Passes the pre-change profile snapshot and the old colour,
                                    // along with me, so the helper can put back what was shown
                                    // before.
                                    scope.launch { editProfileSetNameColor(app, i, me, profile, context, old) }
                                },
                        )
                    }
                }
            }
        }
    }

    // The picker sheet is told which avatars exist now, so it can offer removal. Choosing a file
    // or removing closes the sheet and sets uploading before work starts.
    if (picking.value) {
        AvatarPickerSheet(
            kind = AvatarKind.Profile,
            hasPhoto = profile?.avatar != null,
            hasVideo = profile?.avatarVideo != null,
            onPicked = { file ->
                picking.value = false
                uploading.value = true
                scope.launch {
                    // On success both the app-wide user and the local copy get the returned user,
                    // so the new photo shows at once. On failure a notice explains the error.
                    runCatching { app.api.uploadAvatar(file) }
                        .onSuccess { app.updateMe(it); me.value = it }
                        .onFailure { Notices.show(it.explain(context.getString(R.string.edit_profile_photo_failed))) }
                    // Cleared after success or failure, which makes the photo and video rows
                    // clickable again.
                    uploading.value = false
                }
            },
            onRemove = {
                picking.value = false
                uploading.value = true
                scope.launch { editProfileDeleteAvatar(app, me, context, uploading) }
            },
            onClose = { picking.value = false },
        )
    }

    if (pickingDate.value) {
        // Created with no initial selection, so pressing Save without tapping a day passes a null
        // millis value.
        val state = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { pickingDate.value = false },
            confirmButton = {
                TextButton(onClick = {
                    pickingDate.value = false
                    scope.launch { editProfileSetBirthDate(app, state.selectedDateMillis, me, context) }
                }) { Text(stringResource(R.string.action_save)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pickingDate.value = false
                    scope.launch { editProfileClearField(app, me, context) }
                }) { Text(stringResource(R.string.edit_profile_birth_date_clear)) }
            },
        ) { DatePicker(state) }
    }
}

/** A picked day (UTC millis from the date picker) as yyyy-MM-dd; no day clears the date. */
internal fun isoDate(millis: Long?): String =
    millis?.let {
        // The picker gives each day as midnight UTC, so the date is formatted in UTC. In a zone
        // such as UTC-5 that instant falls at 19:00 on the previous day, and a local formatter
        // would show the wrong date. Locale.US keeps the digits ASCII. For example, 0 becomes
        // 1970-01-01.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(it)
    }.orEmpty()

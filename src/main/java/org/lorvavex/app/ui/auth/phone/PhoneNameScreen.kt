/*
 * Renders the phone sign-up profile step, where the user enters a display name, may edit a
 * suggested username, accepts the terms and picks a profile photo. Apart from whether the photo
 * sheet is open, the screen holds no state of its own. Every value comes from PhoneLoginState and
 * every edit is reported through a callback, so the caller must pass updated state back before
 * anything changes on screen. PhotoCircle turns the chosen file into a preview, and
 * AvatarPickerSheet reports either a new file or null through onPhoto.
 */
package org.lorvavex.app.ui.auth.phone

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddAPhoto
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import java.io.File
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.auth.Field
import org.lorvavex.app.ui.auth.Input
import org.lorvavex.app.ui.auth.SubmitButton
import org.lorvavex.app.ui.auth.TermsAgreement
import org.lorvavex.app.ui.common.AvatarKind
import org.lorvavex.app.ui.common.AvatarPickerSheet

/**
 * Анкета: имя, свой username и профильное фото.
 */
@Composable
fun PhoneNameScreen(
    state: PhoneLoginState,
    onBack: () -> Unit,
    onName: (String) -> Unit,
    onNick: (String) -> Unit,
    onEditNick: (Boolean) -> Unit,
    onTerms: (Boolean) -> Unit,
    onPhoto: (File?) -> Unit,
    onCreate: () -> Unit,
    // Не задан - не показываем ссылку.
    onAttach: (() -> Unit)? = null,
) {
    val c = Falcon.colors
    // rememberSaveable keeps the sheet open across configuration changes, such as rotation. Plain
    // remember would close it whenever the activity is recreated.
    val showPhotoPicker = rememberSaveable { mutableStateOf(false) }

    StepScaffold(onBack = onBack, tag = "phone.name.screen") {
        StepTitle(
            title = stringResource(R.string.phone1_name_title),
            text = stringResource(R.string.phone1_name_text),
        )

        Spacer(Modifier.height(22.dp))

        // Фото и имя в одной строке.
        Row(verticalAlignment = Alignment.CenterVertically) {
            PhotoCircle(
                photo = state.photo,
                onClick = { showPhotoPicker.value = true },
            )
            Spacer(Modifier.size(16.dp))
            // With weight(1f), the name field takes whatever width is left after the fixed 76dp
            // circle and the 16dp gap.
            Column(Modifier.weight(1f)) {
                Field(stringResource(R.string.phone1_name_field)) {
                    Input(
                        value = state.name,
                        onChange = onName,
                        placeholder = stringResource(R.string.phone1_name_placeholder),
                        imeAction = ImeAction.Done,
                        modifier = Modifier.testTag("phone.name.field"),
                        capitalize = true,
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // There are three cases. While editing, the input is shown. When not editing and the nick
        // is non-empty, a summary line with a change link is shown. When not editing and the nick
        // is empty, neither a field nor a link appears.
        if (state.editingNick) {
            Field(
                title = stringResource(R.string.phone1_nick_field),
                hint = stringResource(R.string.phone1_nick_hint),
            ) {
                // The typed value already reaches the caller through onNick on each change, so
                // onGo only has to leave edit mode via onEditNick(false).
                Input(
                    value = state.nick,
                    onChange = onNick,
                    placeholder = "username",
                    imeAction = ImeAction.Done,
                    modifier = Modifier.testTag("phone.nick.field"),
                    onGo = { onEditNick(false) },
                )
            }
        } else if (state.nick.isNotEmpty()) {
            // Сводка вместо поля ввода: предложенный логин показан строкой
            // под именем.
            Row(Modifier.testTag("phone.nick.line"), verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the summary text give up width, so the dash and the change link
                // keep their space on a narrow row.
                Text(
                    text = stringResource(R.string.phone1_nick_line, state.nick),
                    style = FalconType.subheadline,
                    color = c.textSecondary,
                    modifier = Modifier.weight(1f),
                )
                Text(" — ", style = FalconType.subheadline, color = c.textTertiary)
                PhoneLink(
                    stringResource(R.string.phone1_nick_change),
                    { onEditNick(true) },
                    Modifier.testTag("phone.nick.change"),
                    size = 15,
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        // Only the current acceptance flag and the callback are passed here; the caller decides
        // what acceptance unlocks, presumably through canCreate.
        TermsAgreement(accepted = state.acceptedTerms, onChange = onTerms)

        // The banner and its 14dp spacer appear only while state.problem is non-null. When the
        // caller clears the problem, both disappear together.
        state.problem?.let { problem ->
            Spacer(Modifier.height(14.dp))
            PhoneErrorBanner(problem.text())
        }

        // When there is spare height, this weighted spacer pushes the button to the bottom of the
        // column. When the content fills the screen, it still keeps a gap of at least 20dp.
        Spacer(Modifier.weight(1f).heightIn(min = 20.dp))

        // Whether creation is allowed is decided by state.canCreate, not on this screen. The busy
        // flag is passed separately to the button.
        SubmitButton(
            title = stringResource(R.string.phone1_create),
            busy = state.busy,
            enabled = state.canCreate,
            onClick = onCreate,
            modifier = Modifier.testTag("phone.create"),
            arrow = true,
        )

        if (onAttach != null) {
            Spacer(Modifier.height(10.dp))
            // Because enabled follows !state.busy, the link does nothing while a request is in
            // progress.
            PhoneLink(
                stringResource(R.string.phone1_attach_link),
                onAttach,
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .testTag("phone.attach.link"),
                enabled = !state.busy,
            )
        }
    }

    // The sheet sits outside the scaffold, and every outcome closes it. onRemove clears the photo
    // by passing null.
    if (showPhotoPicker.value) {
        // hasPhoto follows state.photo, not whether it decoded, so a photo that failed to decode
        // can still be deleted.
        AvatarPickerSheet(
            kind = AvatarKind.Profile,
            hasPhoto = state.photo != null,
            onPicked = {
                onPhoto(it)
                showPhotoPicker.value = false
            },
            onRemove = {
                onPhoto(null)
                showPhotoPicker.value = false
            },
            onClose = { showPhotoPicker.value = false },
        )
    }
}

/**
 * Shows the chosen photo cropped into a 76dp circle. If there is no file, or the file cannot be
 * decoded, an add-photo icon appears instead. Tapping the circle only calls onClick; the parent
 * opens the sheet.
 */
@Composable
private fun PhotoCircle(photo: File?, onClick: () -> Unit) {
    val c = Falcon.colors
    // Decoding is keyed on photo, so it runs again only when a different File is passed, not on
    // every recomposition. BitmapFactory returns null for files it cannot read as images, and
    // runCatching turns a thrown exception into null, so both cases fall back to the icon.
    val bitmap = remember(photo) {
        photo?.let { runCatching { BitmapFactory.decodeFile(it.path) }.getOrNull() }
    }
    // One label serves as both the click label and the content description. It reads as "add" only
    // when photo is null; a file that failed to decode still gets the "change" wording.
    val description = stringResource(
        if (photo == null) R.string.phone1_photo_add else R.string.phone1_photo_change,
    )
    Box(
        modifier = Modifier
            .size(76.dp)
            .clip(CircleShape)
            .background(c.accent.copy(alpha = 0.12f))
            .border(1.dp, c.borderLight, CircleShape)
            .clickable(onClickLabel = description, onClick = onClick)
            .testTag("phone.photo"),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            // ContentScale.Crop fills the whole circle, trimming the edges of non-square images
            // instead of leaving empty bands.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = description,
                modifier = Modifier.size(76.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Icons.Outlined.AddAPhoto,
                contentDescription = description,
                modifier = Modifier.size(28.dp),
                tint = c.accentLight,
            )
        }
    }
}

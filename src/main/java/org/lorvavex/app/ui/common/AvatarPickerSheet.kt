/*
 * Shows a full-screen avatar picker dialog driven by a small step machine: a sheet with camera,
 * emoji and gallery tiles, a loading phase, then a crop or emoji editor that returns a finished
 * File. Gallery URIs and camera shots both go through one loader that decodes a bitmap for
 * cropping; for camera shots it also deletes the temporary file afterwards. Starting the camera
 * checks for camera hardware, then the runtime permission, then writes the shot to a cache file
 * exposed through a FileProvider. Its path is kept in saveable state so it survives activity
 * recreation. Picking a result or confirming removal calls back to the caller and then closes the
 * dialog.
 */
package org.lorvavex.app.ui.common

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.media.AvatarRender

/**
 * Единая шторка аватарки для канала/группы/профиля с плитками «Камера / Эмодзи / Галерея»,
 * общим шагом кадрирования ([AvatarCropScreen]) и удалением текущего фото.
 */
@Composable
fun AvatarPickerSheet(
    kind: AvatarKind,
    hasPhoto: Boolean,
    /** Есть ли у текущей аватарки видео; влияет только на текст подтверждения удаления. */
    hasVideo: Boolean = false,
    onPicked: (File) -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    // Полноэкранный диалог без платформенной ширины; закрывается назад-жестом, но не тапом мимо.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Test tags inside this dialog's tree are exposed as resource ids from this root;
        // RemovePhotoAlert sets the same flag again on its own nodes.
        Box(
            Modifier.fillMaxSize()
                .semantics { testTagsAsResourceId = true },
        ) {
            AvatarPickerContent(
                kind = kind,
                hasPhoto = hasPhoto,
                hasVideo = hasVideo,
                onPicked = onPicked,
                onRemove = onRemove,
                onClose = onClose,
            )
        }
    }
}

/**
 * Owns all picker state and wires the three sources into one flow; SheetBody, the crop screen and
 * the emoji screen only receive values and callbacks from here.
 */
@Composable
private fun AvatarPickerContent(
    kind: AvatarKind,
    hasPhoto: Boolean,
    hasVideo: Boolean,
    onPicked: (File) -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // Step: sheet → loading | crop | emoji.
    // note — локальная строка ошибки над кнопками.
    var step: AvatarStep by remember { mutableStateOf<AvatarStep>(AvatarStep.Sheet) }
    // note, cameraDenied and removeConfirm use plain remember, so unlike shotPath they reset to
    // their defaults if the activity is recreated.
    var note: String? by remember { mutableStateOf<String?>(null) }
    // Set only by the permission result and cleared when permission is found or granted; it drives
    // the settings prompt separately from note.
    var cameraDenied: Boolean by remember { mutableStateOf(false) }
    var removeConfirm: Boolean by remember { mutableStateOf(false) }

    // Путь, куда камера пишет кадр; переживает пересоздание активити.
    var shotPath: String? by rememberSaveable { mutableStateOf<String?>(null) }

    // open(uri) — один путь и для галереи, и для снятого кадра: битмап → crop-превью,
    // null → note и возврат к шторке. `cleanup` — исходник на диске, который нужно удалить
    // (снятый кадр).
    fun open(uri: Uri, cleanup: File? = null) {
        // Switching to Loading before the coroutine starts disables every tile and the remove
        // button, so a second tap cannot start another load.
        step = AvatarStep.Loading
        scope.launch {
            val bitmap = AvatarRender.loadForCrop(context, uri)
            // The source file is deleted after loading whether decoding succeeded or not, because
            // from here on only the in-memory bitmap is used.
            cleanup?.delete()
            // A null bitmap means the image could not be loaded; the sheet comes back with the
            // failure note instead of moving on to cropping.
            if (bitmap == null) {
                note = context.getString(R.string.avatar_failed)
                step = AvatarStep.Sheet
            } else {
                step = AvatarStep.Crop(bitmap)
            }
        }
    }

    // finish(file): success-толчок, файл уходит вызывающему, шторка закрывается.
    fun finish(file: File) {
        // The haptic fires before the callbacks; onClose runs right after onPicked, so the caller
        // gets the file while the dialog is still shown.
        FalconHaptics.success(haptics)
        onPicked(file)
        onClose()
    }

    // A null uri means the user left the picker without choosing; step was never changed for the
    // gallery, so nothing else needs resetting.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) open(uri)
    }
    // The shot path is read from saveable state rather than captured, because the camera app may
    // run long enough for this activity to be recreated.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val file = shotPath?.let { File(it) }
        // Cleared first so a later result cannot reuse a path that was already handled.
        shotPath = null
        // Only a reported save with a non-empty file is opened. For example, saved=true but 0
        // bytes on disk falls through to delete, and the sheet stays unchanged.
        if (saved && file != null && file.length() > 0L) open(Uri.fromFile(file), file)
        else file?.delete() // отменён/пустой кадр
    }

    // Чистит старые кадры в кэше и запускает камеру в новый файл через FileProvider.
    fun launchCamera() {
        // All shots live in one cache subfolder so old ones can be wiped together, including files
        // left over when a result never arrived.
        val dir = File(context.cacheDir, "avatar-camera")
        dir.mkdirs()
        // Each delete is wrapped separately so one failing file does not stop the rest; listFiles
        // returns null if the folder cannot be listed.
        dir.listFiles()?.forEach { runCatching { it.delete() } }
        // The millisecond timestamp keeps each launch's file name distinct from the one just
        // wiped.
        val file = File(dir, "shot-" + System.currentTimeMillis() + ".jpg")
        // FileProvider resolves this authority to a provider that must be declared with a path
        // covering the cache folder; the camera app writes through the resulting content uri.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        // Stored before launching so the result callback can find the file even after recreation.
        shotPath = file.path
        // If launch throws, for example when no app handles the capture intent, the path is
        // dropped and the no-camera note is shown.
        runCatching { camera.launch(uri) }.onFailure {
            shotPath = null
            note = context.getString(R.string.avatar_no_camera)
        }
    }

    // Denial hides any previous note and shows the settings prompt, since the system dialog may
    // not be shown again on the next request.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            cameraDenied = false
            launchCamera()
        } else {
            cameraDenied = true
            note = null
        }
    }

    // Сначала проверяем наличие камеры, затем разрешение; без него — системный запрос.
    fun startCamera() {
        // Any earlier note is cleared first, so only the outcome of this attempt is shown.
        note = null
        // FEATURE_CAMERA_ANY counts front, back and external cameras; without any of them the
        // permission is never requested.
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            note = context.getString(R.string.avatar_no_camera)
            return
        }
        // With permission already granted the system request is skipped and the capture starts
        // directly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            cameraDenied = false
            launchCamera()
            return
        }
        // The camera then starts from the permission callback above only if the user grants
        // access.
        cameraPermission.launch(Manifest.permission.CAMERA)
    }

    // step is copied into a local so the Crop branch can smart-cast it and read its bitmap.
    when (val current = step) {
        is AvatarStep.Crop -> AvatarCropScreen(
            current.bitmap,
            { step = AvatarStep.Sheet },
            ::finish,
            {
                // A crop failure returns to the sheet with the generic failure note; the bitmap is
                // dropped with the Crop step.
                note = context.getString(R.string.avatar_failed)
                step = AvatarStep.Sheet
            },
        )
        // The emoji editor reports through the same finish path and the same failure handling as
        // cropping.
        AvatarStep.Emoji -> EmojiAvatarScreen(
            { step = AvatarStep.Sheet },
            ::finish,
            {
                note = context.getString(R.string.avatar_failed)
                step = AvatarStep.Sheet
            },
        )
        // Loading reuses the sheet body; the loading flag disables the controls and adds a spinner
        // instead of switching screens.
        AvatarStep.Sheet, AvatarStep.Loading -> SheetBody(
            kind = kind, hasPhoto = hasPhoto,
            loading = current == AvatarStep.Loading, note = note,
            cameraDenied = cameraDenied,
            onCamera = ::startCamera,
            onEmoji = {
                note = null
                step = AvatarStep.Emoji
            },
            onGallery = {
                note = null
                gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            // Системная страница настроек этого приложения.
            onOpenSettings = {
                runCatching {
                    // Wrapped so that a device with no matching settings screen does not crash the
                    // picker.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        ),
                    )
                }
            },
            onRemove = { removeConfirm = true },
            onClose = onClose,
        )
    }

    // Удаление фото — с подтверждением.
    if (removeConfirm) {
        // Drawn after the step content so the alert sits on top; removeConfirm is only set from
        // the sheet's remove button.
        RemovePhotoAlert(
            videoNote = hasVideo,
            onDismiss = { removeConfirm = false },
            onConfirm = {
                removeConfirm = false
                onRemove()
                onClose()
            },
        )
    }
}

/**
 * Stateless layout of the sheet step: every action goes back through a callback, and loading, note
 * and cameraDenied only choose what to show.
 */
@Composable
private fun SheetBody(
    kind: AvatarKind,
    hasPhoto: Boolean,
    loading: Boolean,
    note: String?,
    cameraDenied: Boolean,
    onCamera: () -> Unit,
    onEmoji: () -> Unit,
    onGallery: () -> Unit,
    onOpenSettings: () -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = Falcon.colors
    // The enum is matched exhaustively, so adding an AvatarKind will not compile until it has a
    // title here.
    val titleRes = when (kind) {
        AvatarKind.Channel -> R.string.avatar_title_channel
        AvatarKind.Group -> R.string.avatar_title_group
        AvatarKind.Profile -> R.string.avatar_title_profile
    }
    SheetScaffold(
        stringResource(titleRes),
        onClose,
        Modifier.testTag("avatar.sheet"),
        trailing = {
            GoldCircleButton(
                Icons.Filled.Close,
                stringResource(R.string.avatar_close_a11y),
                onClose,
                Modifier.testTag("avatar.close"),
                44.dp,
                17.dp,
                GoldButtonStyle.Elevated(0.3f),
                iconTint = colors.chatsText,
            )
        },
    ) {
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Intrinsic max height together with fillMaxHeight on each tile gives all three tiles
            // the height of the tallest, for example when one title wraps to two lines.
            Row(
                Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Tile(
                    Icons.Outlined.PhotoCamera, stringResource(R.string.avatar_camera),
                    "avatar.camera", !loading, onCamera, Modifier.weight(1f).fillMaxHeight(),
                )
                Tile(
                    Icons.Outlined.EmojiEmotions, stringResource(R.string.avatar_emoji),
                    "avatar.emoji", !loading, onEmoji, Modifier.weight(1f).fillMaxHeight(),
                )
                Tile(
                    Icons.Outlined.PhotoLibrary, stringResource(R.string.avatar_gallery),
                    "avatar.library", !loading, onGallery, Modifier.weight(1f).fillMaxHeight(),
                )
            }
            // The spinner sits below the tiles, so the layout above it does not move while an
            // image loads.
            if (loading) {
                Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = colors.chatsGold)
                }
            }
            // Shown until permission is granted; the settings button is the way back once the
            // system stops offering the request.
            if (cameraDenied) {
                Column(
                    Modifier.fillMaxWidth().testTag("avatar.camera.denied"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        stringResource(R.string.avatar_camera_denied),
                        color = colors.textSecondary,
                        textAlign = TextAlign.Center,
                        style = FalconType.subheadline,
                    )
                    GoldPillButton(
                        stringResource(R.string.avatar_open_settings),
                        onOpenSettings,
                        PillStyle.Outline,
                        Modifier.testTag("avatar.camera.settings"),
                    )
                }
            }
            // note holds either the failure or the no-camera message; when it is null nothing is
            // drawn.
            note?.let {
                Text(
                    it,
                    Modifier.fillMaxWidth().testTag("avatar.note"),
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = FalconType.subheadline,
                )
            }
            // The remove row appears only when there is a current photo and, like the tiles, is
            // disabled while loading.
            if (hasPhoto) {
                Spacer(Modifier.heightIn(min = 6.dp))
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.danger.copy(alpha = 0.1f))
                        .clickable(enabled = !loading, role = Role.Button, onClick = onRemove)
                        .heightIn(min = 50.dp)
                        .testTag("avatar.remove"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        stringResource(R.string.avatar_remove),
                        color = colors.danger,
                        style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
            }
        }
    }
}

/**
 * The ripple is turned off with a null indication; press feedback comes from pressAlpha, which
 * uses the same interaction source.
 */
@Composable
private fun Tile(
    icon: ImageVector,
    title: String,
    tag: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val colors = Falcon.colors
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(colors.chatBarSurface)
            .border(1.dp, colors.chatsGold.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .pressAlpha(interaction)
            .heightIn(min = 96.dp)
            .padding(horizontal = 6.dp, vertical = 14.dp)
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description, because the title text below already labels the clickable tile.
        Icon(icon, contentDescription = null, modifier = Modifier.size(28.dp), tint = colors.chatsGold)
        Text(
            title,
            color = colors.textPrimary,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = FalconType.footnote.copy(fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * Confirms removal; videoNote only decides whether a warning body is added under the title.
 */
@Composable
private fun RemovePhotoAlert(
    videoNote: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val colors = Falcon.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                modifier = Modifier
                    .semantics { testTagsAsResourceId = true }
                    .testTag("avatar.remove.confirm"),
            ) {
                Text(
                    stringResource(R.string.avatar_remove),
                    color = colors.danger,
                    style = FalconType.body.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(
                    stringResource(R.string.action_cancel),
                    color = colors.accent,
                    style = FalconType.body,
                )
            }
        },
        title = {
            Text(
                stringResource(R.string.avatar_remove_q),
                Modifier.fillMaxWidth(),
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                style = FalconType.headline,
            )
        },
        text = if (videoNote) {
            {
                // Shown only when the avatar has video, so the user knows that removal affects it
                // too.
                Text(
                    stringResource(R.string.avatar_remove_video_note),
                    Modifier.fillMaxWidth()
                        .semantics { testTagsAsResourceId = true }
                        .testTag("avatar.remove.videoNote"),
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    style = FalconType.footnote,
                )
            }
        } else {
            // With no text slot the alert shows just the title and the two buttons.
            null
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = colors.surfaceSecondary,
    )
}

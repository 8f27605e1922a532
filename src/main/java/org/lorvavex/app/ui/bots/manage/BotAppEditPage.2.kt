package org.lorvavex.app.ui.bots.manage

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotAppFieldError
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppLimits
import org.lorvavex.app.data.OwnerAppSaved
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.SettingsTopBar

@Composable
private fun BotAppEditor(
    container: AppContainer,
    card: BotCard,
    state: BotAppsState,
    app: OwnerApp?,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    onPreviews: () -> Unit,
    onCardUpdate: (BotCard) -> Unit,
    onDeleted: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the state has an answer, the default limits are used.
    val limits = state.answer?.limits ?: OwnerAppLimits()
    // Editing needs an active card and an app that isn't blocked.
    val editing = card.isActive && (app == null || !app.isBlocked)

    // rememberSaveable keeps the form through recreation, and the initializer runs only on first
    // composition, so a later change to app does not reset what the user has typed.
    val form = rememberSaveable(saver = BotAppForm.Saver) {
        BotAppForm.of(app)
    }
    // Backend error of a single field.
    val fieldError = remember { mutableStateOf<BotAppFieldError?>(null) }
    // These flags use plain remember, so unlike the form they reset when the screen is recreated.
    val suggestions = remember { mutableStateOf<List<String>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // Upload progress is kept apart from busy, so an upload never shows the save button as busy.
    val uploading = remember { mutableStateOf(false) }
    // Image sheet (choose/remove) is open.
    val photoSheet = remember { mutableStateOf(false) }
    val deleteDialog = remember { mutableStateOf(false) }
    // Latest app, read by the save action.
    val latest = rememberUpdatedState(app)

    // Gallery picker: the picked media is uploaded for the app.
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        BotAppEditor_uploadMedia(app, scope, uploading, context, container, card, state, onCardUpdate, uri)
    }
    // A new app can always be saved, an existing one only when the patch has changes.
    val canSave = app == null || BotAppRules.patchBody(form.draft(), app, false).isNotEmpty()

    // imePadding shrinks the column when the keyboard opens, so the pinned save button and the
    // focused field stay visible.
    Column(
        Modifier.fillMaxSize().imePadding().testTag("botapp.edit"),
    ) {
        // A new app has no name yet, so the create string is the title.
        SettingsTopBar(
            title = app?.name ?: stringResource(R.string.botapp_create),
            onBack = onBack,
        )

        // weight(1f) gives the scrolling fields all the height left over, keeping the save button
        // pinned below them instead of scrolling away.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            // The header only exists for a saved app.
            if (app != null) {
                // The header and media group both open the same image sheet.
                BotAppHeader(
                    app = app,
                    busy = uploading.value,
                    enabled = editing,
                    onPickMedia = { photoSheet.value = true },
                )
            }

            BotAppTextFields(
                form = form,
                card = card,
                existing = app,
                limits = limits,
                editing = editing,
                suggestions = suggestions.value,
                errorFor = { field -> BotAppEditor_errorOf(fieldError, context, field) },
                clearError = { field -> BotAppEditor_clear(fieldError, field) },
            )
            BotAppAddressFields(
                form = form,
                editing = editing,
                errorFor = { field -> BotAppEditor_errorOf(fieldError, context, field) },
                clearError = { field -> BotAppEditor_clear(fieldError, field) },
            )
            BotAppModeGroup(
                mode = form.mode,
                editing = editing,
                onChange = { form.mode = it },
            )
            BotAppAgeGroup(
                age = form.age,
                editing = editing,
                onChange = { form.age = it },
            )
            // Media, actions, link and delete all need a saved app, so none of them appear while
            // creating.
            if (app != null) {
                BotAppMediaGroup(
                    app = app,
                    limits = limits,
                    editing = editing,
                    busy = uploading.value,
                    onPickMedia = { photoSheet.value = true },
                    onPreviews = onPreviews,
                )
                if (editing) {
                    // Keyed remember keeps the same lambda across recompositions until state or
                    // onCardUpdate changes, so BotAppActionsGroup does not get a new callback
                    // every frame.
                    val onEdited: (OwnerAppSaved) -> Unit = remember(state, onCardUpdate) {
                        { saved: OwnerAppSaved -> BotAppEditor_applySaved(state, onCardUpdate, saved) }
                    }
                    // A changed card goes to the caller and to the state.
                    val onPublished: (BotCard) -> Unit = remember(state, onCardUpdate) {
                        { published: BotCard ->
                            onCardUpdate(published)
                            // The card is pushed to the caller first and then applied to the
                            // state, so both hold the published card.
                            state.applyCard(published)
                        }
                    }
                    BotAppActionsGroup(
                        container = container,
                        card = card,
                        app = app,
                        onEdited = onEdited,
                        onPublished = onPublished,
                    )
                }
                // Link: every status except blocked.
                if (!app.isBlocked) {
                    BotAppLinkGroup(app = app)
                }
                if (editing) {
                    // The row only opens the confirmation, and the delete itself runs from the
                    // alert.
                    BotAppDeleteRow { deleteDialog.value = true }
                }
            }
        }

        // Save button only when editing is allowed.
        if (editing) {
            // busy shows progress while a save runs, and enabled stays false while a saved app has
            // no changes to send.
            CapsuleButton(
                title = stringResource(if (app == null) R.string.botapp_create else R.string.botapp_save),
                onClick = {
                    BotAppEditor_save(
                        form,
                        false,
                        limits,
                        context,
                        scope,
                        busy,
                        latest,
                        fieldError,
                        container,
                        card,
                        state,
                        onCardUpdate,
                        suggestions,
                        onCreated,
                    )
                },
                style = CapsuleStyle.Primary,
                modifier = Modifier.navigationBarsPadding().padding(16.dp).testTag("botapp.save"),
                busy = busy.value,
                enabled = canSave,
            )
        }
    }

    // Image sheet: choose new media, or remove the icon if there is one.
    if (photoSheet.value && app != null) {
        // The sheet is closed before the picker launches, so it is not still open when the picker
        // returns.
        val pickVisual = {
            photoSheet.value = false
            pickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo),
            )
        }
        val actions = buildList {
            // Choosing media is always offered. Removing is offered only when the app has an icon.
            add(ConfirmAction(context.getString(R.string.mybots_picture_choose), action = pickVisual))
            if (app.icon != null) {
                add(
                    ConfirmAction(
                        title = context.getString(R.string.mybots_picture_remove),
                        destructive = true,
                    ) {
                        BotAppEditor_removeIcon(
                            app, photoSheet, scope, uploading, container, card, state, onCardUpdate, context,
                        )
                    },
                )
            }
        }
        FalconConfirmSheet(
            actions = actions,
            onDismiss = { photoSheet.value = false },
            title = stringResource(R.string.botapp_f_icon),
        )
    }

    // Delete confirmation.
    if (deleteDialog.value && app != null) {
        FalconAlert(
            title = stringResource(R.string.botapp_delete_q, app.name),
            onDismiss = { deleteDialog.value = false },
            modifier = Modifier.testTag("botapp.delete.alert"),
            text = stringResource(R.string.botapp_delete_text),
            confirmText = stringResource(R.string.botapp_delete),
            onConfirm = {
                BotAppEditor_deleteApp(
                    scope, deleteDialog, container, card, app, state, context, onDeleted, onCardUpdate,
                )
            },
            destructive = true,
        )
    }
}

/*
 * Builds the editor screen for one bot mini-app, used both to create a new app and to edit a saved
 * one. BotAppEditPage looks up the app by id and either shows a missing-app screen or a keyed
 * BotAppEditor. BotAppEditor holds a saveable form and several flags: field error, short-name
 * suggestions, save busy, icon busy, the image sheet and the delete dialog. The field, media,
 * action, link and delete sections draw from that state. Top-level helpers run the network calls
 * in coroutines. Each successful call goes through applySaved, so the shared BotAppsState and the
 * caller's card stay in step with the server's answer.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import org.lorvavex.app.data.BotAppFieldError
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.MiniAppRef
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppLimits
import org.lorvavex.app.data.OwnerAppSaved
import org.lorvavex.app.ui.common.ConfirmAction
import org.lorvavex.app.ui.common.FalconAlert
import org.lorvavex.app.ui.common.FalconConfirmSheet
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.SettingsTopBar
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.createBotApp
import org.lorvavex.app.data.deleteBotAppIcon
import org.lorvavex.app.data.editBotApp
import org.lorvavex.app.ui.common.Notices
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.miniapp.MiniAppIcon
import org.lorvavex.app.ui.miniapp.MiniAppTitle
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import org.lorvavex.app.ui.common.SettingsField
import org.lorvavex.app.ui.common.SettingsGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsRow
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.sp
import org.lorvavex.app.ui.qr.QRCode
import androidx.compose.material.icons.outlined.Delete

/**
 * Entry point for the screen. A null appId means "create a new app", and a non-null id must
 * resolve through state.app to a saved record. For example, appId "a1" with no matching record
 * shows the missing screen, while appId null always reaches the editor with app = null.
 */
@Composable
fun BotAppEditPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    appId: String?,
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    onPreviews: () -> Unit,
    onCardUpdate: (BotCard) -> Unit,
    onDeleted: () -> Unit,
) {
    // Resolved on every composition, so if the record disappears from state while the page is
    // open, the next recomposition switches to the missing screen.
    val existing = state.app(appId)
    if (appId != null && existing == null) {
        // The requested app no longer exists: show a missing-app message instead of the editor.
        val missing = stringResource(R.string.botapp_row_apps)
        // The early return keeps the editor, and its remembered form state, out of composition for
        // an id that no longer resolves.
        BotAppMissing(missing, state, app, onBack)
        return
    }
    // Key by the app id (or "new") so every entry resets the editor's edit fields to the saved
    // record.
    val key = existing?.id ?: "new"
    // Because the form inside is created with rememberSaveable, a different key discards it and
    // builds a new one from BotAppForm.of. The same happens when a newly created app's id replaces
    // "new".
    androidx.compose.runtime.key(key) {
        BotAppEditor(
            container = app,
            card = card,
            state = state,
            app = existing,
            onBack = onBack,
            onCreated = onCreated,
            onPreviews = onPreviews,
            onCardUpdate = onCardUpdate,
            onDeleted = onDeleted,
        )
    }
}

/**
 * Icon tint shared by the Test, Make main and Hide/Show rows in the actions group.
 */
private val ActionTint = Color(0xFFC9A24E)

/**
 * Icon tint for the copy and share rows of the link group.
 */
private val LinkTint = Color(0xFF5FA88A)

/**
 * Icon tint for the icon and previews rows of the media group.
 */
private val MediaTint = Color(0xFF6E8FD6)

/**
 * Owns all editing state for one app, or for a new one when app is null. It wires the sections to
 * four helpers: save, onPickResult, onRemoveIcon and onConfirmDelete. Two busy flags are kept
 * apart: busy covers the Save request and uploading covers icon upload or removal. So an icon
 * change in flight does not disable Save, and a save in flight does not show the icon spinner.
 */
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
    // Until the apps answer has loaded, the default OwnerAppLimits apply to the counters, the
    // short-name length cap and the local checks in save.
    val limits = state.answer?.limits ?: OwnerAppLimits()
    // Editing needs an active card and an app that isn't blocked.
    val editing = card.isActive && (app == null || !app.isBlocked)

    // The form survives configuration changes and process recreation through BotAppForm.Saver. The
    // initializer runs only on first entry under the current key, so later changes to app do not
    // overwrite what the user typed. After a successful edit, save calls form.reset explicitly to
    // resync it.
    val form = rememberSaveable(saver = BotAppForm.Saver) {
        BotAppForm.of(app)
    }
    // Backend error of a single field.
    val fieldError = remember { mutableStateOf<BotAppFieldError?>(null) }
    // Alternative short names offered by the server after a refused create. refused fills this
    // list and a successful save empties it. It is only drawn for a new app.
    val suggestions = remember { mutableStateOf<List<String>>(emptyList()) }
    // Set while a create or edit request is running. save checks it first to ignore repeated taps,
    // and the Save button shows it as a spinner.
    val busy = remember { mutableStateOf(false) }
    // Set while an icon upload or removal runs. It dims the header icon with a spinner and
    // disables the media group's icon row.
    val uploading = remember { mutableStateOf(false) }
    // Image sheet (choose/remove) is open.
    val photoSheet = remember { mutableStateOf(false) }
    // Controls the delete confirmation alert. onConfirmDelete sets it back to false before the
    // request starts.
    val deleteDialog = remember { mutableStateOf(false) }
    // Latest app, read by the save action.
    val latest = rememberUpdatedState(app)

    // Gallery picker: the picked media is uploaded for the app.
    val pickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        onPickResult(app, scope, uploading, context, container, card, state, onCardUpdate, uri)
    }
    // A new app can always be saved, an existing one only when the patch has changes.
    val canSave = app == null || BotAppRules.patchBody(form.draft(), app, false).isNotEmpty()

    Column(
        Modifier.fillMaxSize().imePadding().testTag("botapp.edit"),
    ) {
        SettingsTopBar(
            title = app?.name ?: stringResource(R.string.botapp_create),
            onBack = onBack,
        )

        // weight(1f) gives the scrolling body all height left after the top bar and the pinned
        // Save button. imePadding on the outer column keeps both above the keyboard.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
        ) {
            // The header only exists for a saved app.
            if (app != null) {
                // Tapping the icon opens the same image sheet as the media group's icon row.
                BotAppHeader(
                    app = app,
                    busy = uploading.value,
                    editable = editing,
                    onIcon = { photoSheet.value = true },
                )
            }

            // Both lambdas read and write the single fieldError slot, so each field group shows an
            // error only when the stored field name matches its key.
            BotAppTextFields(
                form = form,
                card = card,
                app = app,
                limits = limits,
                editable = editing,
                suggestions = suggestions.value,
                errorOf = { field -> errorOf(fieldError, context, field) },
                clear = { field -> clear(fieldError, field) },
            )
            BotAppAddressFields(
                form = form,
                editable = editing,
                error = { field -> errorOf(fieldError, context, field) },
                clear = { field -> clear(fieldError, field) },
            )
            BotAppModeGroup(
                mode = form.mode,
                editable = editing,
                onPick = { form.mode = it },
            )
            BotAppAgeGroup(
                age = form.age,
                editable = editing,
                onPick = { form.age = it },
            )
            if (app != null) {
                // The media, actions, link and delete sections all need a saved app id, so a new
                // app shows only the form fields.
                BotAppMediaGroup(
                    item = app,
                    limits = limits,
                    editable = editing,
                    busy = uploading.value,
                    onIcon = { photoSheet.value = true },
                    onPreviews = onPreviews,
                )
                if (editing) {
                    // Remembered on state and onCardUpdate so the callback handed to the actions
                    // group stays the same object across recompositions while those inputs are
                    // unchanged.
                    val onEdited: (OwnerAppSaved) -> Unit = remember(state, onCardUpdate) {
                        { saved: OwnerAppSaved -> applySaved(state, onCardUpdate, saved) }
                    }
                    // A changed card goes to the caller and to the state.
                    val onPublished: (BotCard) -> Unit = remember(state, onCardUpdate) {
                        { published: BotCard ->
                            onCardUpdate(published)
                            // The caller is told first and then the shared state is updated, the
                            // same order applySaved uses for a returned card.
                            state.applyCard(published)
                        }
                    }
                    // Shown only while editing is allowed, because Make main and Hide/Show change
                    // the app on the server.
                    BotAppActionsGroup(
                        container = container,
                        card = card,
                        app = app,
                        onSaved = onEdited,
                        onCardUpdate = onPublished,
                    )
                }
                // Link: every status except blocked.
                if (!app.isBlocked) {
                    // The link group returns early on a blank appLink, so a non-blocked app
                    // without a link shows neither the link rows nor the QR code.
                    BotAppLinkGroup(app = app)
                }
                if (editing) {
                    BotAppDeleteRow { deleteDialog.value = true }
                }
            }
        }

        // Save button only when editing is allowed.
        if (editing) {
            // The label depends on app only, so after a successful create the caller's navigation
            // through onCreated decides what appears next.
            CapsuleButton(
                text = stringResource(if (app == null) R.string.botapp_create else R.string.botapp_save),
                onClick = {
                    save(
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
        // The sheet is closed before the picker is launched, so cancelling the picker returns to
        // the editor rather than to the sheet.
        val pickVisual = {
            photoSheet.value = false
            pickerLauncher.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
            )
        }
        // Choose is always offered. Remove is added only when the app has an icon, so the sheet
        // has one or two actions.
        val actions = buildList {
            add(ConfirmAction(context.getString(R.string.mybots_picture_choose), onClick = pickVisual))
            if (app.icon != null) {
                add(
                    ConfirmAction(
                        title = context.getString(R.string.mybots_picture_remove),
                        destructive = true,
                    ) {
                        // onRemoveIcon closes the sheet and then starts the delete request, with
                        // the uploading flag set until it finishes.
                        onRemoveIcon(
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
        // The confirm button hands off to onConfirmDelete. Dismissing only clears the flag.
        FalconAlert(
            title = stringResource(R.string.botapp_delete_q, app.name),
            onDismiss = { deleteDialog.value = false },
            modifier = Modifier.testTag("botapp.delete.alert"),
            message = stringResource(R.string.botapp_delete_text),
            confirmLabel = stringResource(R.string.botapp_delete),
            onConfirm = {
                onConfirmDelete(
                    scope, deleteDialog, container, card, app, state, context, onDeleted, onCardUpdate,
                )
            },
            destructive = true,
        )
    }
}

/**
 * Thin accessors over the MutableState holders, so the non-composable helpers below read and write
 * editor state in one place.
 */
private fun readFieldError(state: MutableState<BotAppFieldError?>): BotAppFieldError? = state.value

private fun readSuggestions(state: MutableState<List<String>>): List<String> = state.value

private fun setFieldError(state: MutableState<BotAppFieldError?>, value: BotAppFieldError?) {
  state.value = value
}

private fun setSuggestions(state: MutableState<List<String>>, value: List<String>) {
  state.value = value
}

/**
 * Reads the latest app from the rememberUpdatedState holder, which always holds the app value of
 * the newest composition.
 */
private fun readApp(state: State<OwnerApp?>): OwnerApp? = state.value

/**
 * readBusy/setBusy are used by save for the Save request, and the flag variants are used for the
 * icon upload flag. Both pairs read and write the holder they are given.
 */
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setBusyFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Used for the image sheet flag. It closes the sheet before a pick or a removal.
 */
private fun readPickerFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Used for the delete alert flag.
 */
private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/**
 * Turns the stored field error into display text, but only for the requested field. For example,
 * with an error stored for "appUrl", errorOf(state, context, "name") returns null while
 * errorOf(state, context, "appUrl") returns the message.
 */
private fun errorOf(
  state: MutableState<BotAppFieldError?>,
  context: Context,
  field: String,
): String? {
  val error = readFieldError(state)
  val matched = error?.takeIf { it.field == field }
  return matched?.let {
    botAppErrorText(context, it.code, it.host, it.limit)
  }
}

/**
 * Clears the error only when it belongs to the field being edited. Typing in the name field
 * therefore leaves a pending "appUrl" error visible.
 */
private fun clear(state: MutableState<BotAppFieldError?>, field: String) {
  val error = readFieldError(state)
  if (error?.field == field) setFieldError(state, null)
}

/**
 * Result handler of the gallery picker. A null uri, as when the user backs out of the picker,
 * leaves everything unchanged.
 */
private fun onPickResult(
  app: OwnerApp?,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  context: Context,
  container: AppContainer,
  card: BotCard,
  apps: BotAppsState,
  onAfterChange: (BotCard) -> Unit,
  uri: Uri?,
) {
  if (app == null) return
  if (uri == null) return
  // The flag is set before the coroutine starts so the spinner appears on the same frame. The busy
  // holder is then passed to uploadBotAppIconAndNotify.
  setBusyFlag(busy, true)
  scope.launch {
    uploadBotAppIconAndNotify(context, uri, container, card, app, apps, onAfterChange, busy)
  }
}

/**
 * Deletes the app's icon on the server. A successful answer is applied through applySaved, and any
 * failure becomes a notice with the refusal text.
 */
private fun removeIcon(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  container: AppContainer,
  card: BotCard,
  apps: BotAppsState,
  onAfterChange: (BotCard) -> Unit,
  context: Context,
  app: OwnerApp,
) {
  setBusyFlag(busy, true)
  scope.launch {
    runCatching { container.api.deleteBotAppIcon(card.id, app.id) }
      .onSuccess { saved -> applySaved(apps, onAfterChange, saved) }
      .onFailure { error -> Notices.show(botAppRefusalText(context, error)) }
    // Runs after either outcome, because runCatching keeps the failure inside the Result, so the
    // spinner always clears once the call returns.
    setBusyFlag(busy, false)
  }
}

/**
 * Closes the image menu and opens the system picker limited to images, so only image media is
 * offered.
 */
private fun onPickIcon(
  launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  menu: MutableState<Boolean>,
) {
  setPickerFlag(menu, false)
  launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

/**
 * Closes the image sheet first so it does not stay open over the spinner, then starts the removal.
 */
private fun onRemoveIcon(
  app: OwnerApp,
  menu: MutableState<Boolean>,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  container: AppContainer,
  card: BotCard,
  apps: BotAppsState,
  onAfterChange: (BotCard) -> Unit,
  context: Context,
) {
  setPickerFlag(menu, false)
  removeIcon(scope, busy, container, card, apps, onAfterChange, context, app)
}

/**
 * The dialog is closed immediately and the delete runs in the editor's coroutine scope.
 * deleteBotAppAndNotify receives both onDeleted and the card callback.
 */
private fun onConfirmDelete(
  scope: CoroutineScope,
  dialog: MutableState<Boolean>,
  container: AppContainer,
  card: BotCard,
  app: OwnerApp,
  apps: BotAppsState,
  context: Context,
  onDeleted: () -> Unit,
  onAfterChange: (BotCard) -> Unit,
) {
  setDialogFlag(dialog, false)
  scope.launch {
    deleteBotAppAndNotify(container, card, app, apps, context, onDeleted, onAfterChange)
  }
}

/**
 * Merges a server answer into local state. Either part may be null: a returned app replaces its
 * entry in the apps state, and a returned card goes to the caller and then to the state. If both
 * are null, nothing changes. It is also called from outside this file.
 */
internal fun applySaved(
  apps: BotAppsState,
  onAfterChange: (BotCard) -> Unit,
  saved: OwnerAppSaved,
) {
  saved.app?.let { apps.put(it) }
  saved.card?.let {
    onAfterChange(it)
    apps.applyCard(it)
  }
}

// Checks the form locally first, then creates the app or sends only the changed fields.
private fun save(
  form: BotAppForm,
  supportsBot: Boolean,
  limits: OwnerAppLimits,
  context: Context,
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  app: State<OwnerApp?>,
  fieldError: MutableState<BotAppFieldError?>,
  container: AppContainer,
  card: BotCard,
  apps: BotAppsState,
  onAfterChange: (BotCard) -> Unit,
  suggestions: MutableState<List<String>>,
  onCreated: (String) -> Unit,
) {
  // A second tap while a request runs is ignored, so only one create or edit is in flight.
  if (readBusy(busy)) return
  val existing = readApp(app)
  val draft = form.draft()
  // Local rules run before any network call. A non-null result is both stored as the field error,
  // so the matching group shows it, and shown as a notice.
  val rule = BotAppRules.check(draft, existing, supportsBot, limits)
  val ruleText = rule?.let { error ->
    setFieldError(fieldError, error)
    botAppErrorText(context, error.code, error.host, error.limit)
  }
  if (rule != null) {
    if (ruleText != null) Notices.show(ruleText)
  } else {
    // A create sends the full body. An edit sends only the fields that differ from the saved app,
    // as computed by patchBody.
    val body = when (existing) {
      null -> BotAppRules.createBody(draft, supportsBot)
      else -> BotAppRules.patchBody(draft, existing, supportsBot)
    }
    // An edit with an empty patch does nothing at all: no request, no notice and no busy change. A
    // create is sent even if its body is empty.
    if (existing == null || body.isNotEmpty()) {
      setBusy(busy, true)
      // Any earlier server or rule error is cleared before sending, so a stale message does not
      // stay next to a field that may now be valid.
      setFieldError(fieldError, null)
      scope.launch {
        runCatching {
          when (existing) {
            null -> container.api.createBotApp(card.id, body)
            else -> container.api.editBotApp(card.id, existing.id, body)
          }
        }.onSuccess { saved ->
          applySaved(apps, onAfterChange, saved)
          // Earlier short-name suggestions belong to a refused attempt, so a successful save
          // empties them.
          setSuggestions(suggestions, emptyList())
          if (existing == null) {
            Notices.show(context.getString(R.string.botapp_created))
            // onCreated gets the new id only when the answer carries an app. The notice is shown
            // either way.
            saved.app?.let { onCreated(it.id) }
          } else {
            // Resetting the form to the saved record makes canSave false again, because the form
            // and the app now match and the patch is empty.
            saved.app?.let { form.reset(it) }
            Notices.show(context.getString(R.string.botapp_saved))
          }
        }.onFailure { error -> refused(context, fieldError, suggestions, error) }
        // Runs after success or failure, so the Save button always leaves its busy state.
        setBusy(busy, false)
      }
    }
  }
}

/**
 * Maps a failed request to UI state. Only a BotManageException carries a refusal. Any other error
 * clears the field error and the suggestions and shows only the notice.
 */
private fun refused(
  context: Context,
  fieldError: MutableState<BotAppFieldError?>,
  suggestions: MutableState<List<String>>,
  error: Throwable,
) {
  // A refusal without a code stores no field error.
  val refusal = (error as? BotManageException)?.refusal
  // A missing refusal field becomes an empty name. No field group on this screen has that key, so
  // such a refusal appears only as the notice and not inline.
  setFieldError(
    fieldError,
    refusal?.code?.let { code ->
      BotAppFieldError(refusal.field.orEmpty(), code, refusal.host, refusal.limit)
    },
  )
  // Server suggestions replace the current list. If there are none, the list is emptied.
  setSuggestions(suggestions, refusal?.suggestions ?: emptyList())
  Notices.show(botAppRefusalText(context, error))
}

/** Header: the icon (clickable only when editable, with a spinner overlay while busy),
 *  the verified name row, the @username · domain line and the blocked/hidden note. */
@Composable
private fun BotAppHeader(app: OwnerApp, busy: Boolean, editable: Boolean, onIcon: () -> Unit) {
    // Reads the theme colors once for the title, subtitle and status note below.
    val c = Falcon.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 24.dp, top = 8.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The click is disabled when not editable, so a blocked app or an inactive card cannot
        // open the image sheet from the header.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .clickable(enabled = editable, role = Role.Button, onClick = onIcon)
                .testTag("botapp.icon"),
            contentAlignment = Alignment.Center,
        ) {
            MiniAppIcon(app.name, app.icon, 72.dp)
            if (busy) {
                // The overlay is sized to 72.dp, the same size as the icon, so the dimmed layer
                // covers it exactly.
                Box(
                    modifier = Modifier
                        .size(72.dp)
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        MiniAppTitle(
            name = app.name,
            verified = app.verified,
            style = FalconType.title3.copy(fontWeight = FontWeight.SemiBold),
            color = c.textPrimary,
        )
        // Parts of one character or less are dropped. An empty username leaves just "@" and an
        // empty domain leaves "". With username "shop" and an empty domain the line reads "@shop",
        // and with both present it reads "@shop · domain".
        val sub = listOf("@${app.bot.username}", app.domain)
            .filter { it.length > 1 }
            .joinToString(" · ")
        Text(
            sub, color = c.textSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = FalconType.subheadline,
        )
        // Blocked takes priority over hidden, so a blocked and hidden app shows only the blocked
        // note, in the danger color.
        val note = when {
            app.isBlocked -> stringResource(R.string.botapp_err_blocked)
            app.isHidden -> stringResource(R.string.botapp_hidden_note)
            else -> null
        }
        if (note != null) {
            Text(
                note, color = if (app.isBlocked) c.danger else c.textSecondary,
                textAlign = TextAlign.Center, style = FalconType.footnote,
                modifier = Modifier.padding(top = 6.dp).testTag("botapp.status"),
            )
        }
    }
}

/** Settings group that shows the error instead of the hint and scrolls itself into view when an error appears. */
@Composable
private fun FieldGroup(
    header: String,
    hint: String?,
    error: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Each group keeps its own requester, so only the group whose error changed scrolls into view.
    val bring = remember { BringIntoViewRequester() }
    // Keyed on the error text, so scrolling happens when a new non-null message arrives.
    // Re-setting the identical message does not restart the effect.
    LaunchedEffect(error) { if (error != null) bring.bringIntoView() }
    // The error text replaces the hint in the footer rather than being added to it.
    SettingsGroup(
        modifier = Modifier.bringIntoViewRequester(bring),
        header = header,
        footer = error ?: hint,
        footerColor = if (error != null) Falcon.colors.danger else Falcon.colors.textSecondary,
        content = content,
    )
}

/** Code points of the trimmed text, not UTF-16 units. */
private fun String.runeCount(): Int {
    // Counts like the limits do: surrounding whitespace is ignored. For example, "  héllo👍 " trims
    // to 7 UTF-16 units but gives 6 code points, because the emoji is one code point made of a
    // surrogate pair.
    val trimmed = trim()
    return trimmed.codePointCount(0, trimmed.length)
}

@Composable
private fun BotAppTextFields(
    form: BotAppForm,
    card: BotCard,
    app: OwnerApp?,
    limits: OwnerAppLimits,
    editable: Boolean,
    suggestions: List<String>,
    errorOf: (String) -> String?,
    clear: (String) -> Unit,
) {
    // The hint is a live counter such as "5 / 64" when limits.appNameMax is 64. Going over only
    // changes the count, because the field itself does not cut the text.
    val nameLabel = stringResource(R.string.botapp_f_name)
    FieldGroup(
        nameLabel, "${form.name.runeCount()} / ${limits.appNameMax}", errorOf("name"),
    ) {
        SettingsField(
            value = form.name,
            onValueChange = remember(form, clear) { { value: String -> form.name = value; clear("name") } },
            placeholder = nameLabel,
            modifier = Modifier.testTag("botapp.field.name"),
            imeAction = ImeAction.Next,
            enabled = editable,
        )
    }

    val shortLabel = stringResource(R.string.botapp_f_short)
    // The short name can be set only at creation. For a saved app, it is shown as read-only text.
    if (app == null) {
        // Previews the final link with the normalized short name. An empty result shows "…" so the
        // preview never ends in a bare slash.
        val preview = "bots.example/bot/${card.username}/" +
            BotAppRules
                .normalizeShort(form.short)
                .ifEmpty { "…" }
        FieldGroup(
            shortLabel,
            stringResource(R.string.botapp_short_hint) + "\n" + preview,
            errorOf("shortName"),
        ) {
            // Typed input is cleaned on every change: lowercased, kept to a–z, 0–9 and underscore,
            // then cut to limits.shortNameMax. For example, "My-Shop 1" becomes "myshop1".
            SettingsField(
                value = form.short,
                onValueChange = remember(form, limits, clear) {
                    { raw: String ->
                        form.short = raw
                            .lowercase()
                            .filter { it in 'a'..'z' || it in '0'..'9' || it == '_' }
                            .take(limits.shortNameMax)
                        clear("shortName")
                    }
                },
                placeholder = "shop",
                modifier = Modifier.testTag("botapp.field.short"),
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Next,
                enabled = editable,
            )
        }
        // Suggestions are offered only on the create path. Picking one sets the field directly,
        // without the input filter, and clears the short-name error.
        if (suggestions.isNotEmpty()) {
            ShortSuggestions(
                suggestions,
                remember(form, clear) { { picked: String -> form.short = picked; clear("shortName") } },
            )
        }
    } else {
        // The hint is fixed and the error slot is null, because a saved app's short name is never
        // sent back.
        FieldGroup(shortLabel, stringResource(R.string.botapp_short_fixed), null) {
            Text(
                app.shortName,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 13.dp)
                    .testTag("botapp.field.short.fixed"),
                style = FalconType.body,
                color = Falcon.colors.textSecondary,
            )
        }
    }

    val descriptionLabel = stringResource(R.string.botapp_f_description)
    // Same trimmed code-point counter as the name, against limits.appDescriptionMax.
    FieldGroup(
        descriptionLabel,
        "${form.description.runeCount()} / ${limits.appDescriptionMax}",
        errorOf("description"),
    ) {
        // The field grows between 3 and 6 visible lines.
        SettingsField(
            value = form.description,
            onValueChange = remember(form, clear) { { value: String -> form.description = value; clear("description") } },
            placeholder = descriptionLabel,
            modifier = Modifier.testTag("botapp.field.description"),
            singleLine = false,
            minLines = 3,
            maxLines = 6,
            enabled = editable,
        )
    }
}

/**
 * A description-only variant: placeholder text, no counter, up to 8 lines, and the same
 * "description" error key and clear behavior.
 */
@Composable
private fun BotAppTextFields(
    form: BotAppForm,
    clear: (String) -> Unit,
    error: (String) -> String?,
    editable: Boolean,
) {
    val ph = stringResource(R.string.botapp_ph_description)
    FieldGroup(stringResource(R.string.botapp_f_description), null, error("description")) {
        SettingsField(form.description, { form.description = it; clear("description") }, ph,
            Modifier.testTag("botapp.field.description"),
            singleLine = false, maxLines = 8, enabled = editable)
    }
}

@Composable
private fun ShortSuggestions(names: List<String>, onPick: (String) -> Unit) {
    val c = Falcon.colors
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 8.dp, end = 16.dp)
            .testTag("botapp.suggestions"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.botapp_suggestions, ""), style = FalconType.footnote,
            color = c.textSecondary)
        names.forEach { name ->
            Text(
                name,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(c.surfaceSecondary)
                    .clickable(role = Role.Button) { onPick(name) }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                style = FalconType.footnote,
                color = c.chatsGoldText,
            )
        }
    }
}

/**
 * The keys "appUrl", "privacyPolicyUrl" and "allowedHosts" are the field names compared in
 * errorOf, so local rule errors and server refusals must use the same strings to appear here.
 */
@Composable
private fun BotAppAddressFields(
    form: BotAppForm,
    editable: Boolean,
    error: (String) -> String?,
    clear: (String) -> Unit,
) {
    FieldGroup(stringResource(R.string.botapp_f_url), null, error("appUrl")) {
        SettingsField(form.url, { form.url = it; clear("appUrl") }, "https://",
            Modifier.testTag("botapp.field.url"), keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Next, enabled = editable)
    }
    FieldGroup(stringResource(R.string.botapp_f_privacy), null, error("privacyPolicyUrl")) {
        SettingsField(form.privacy, { form.privacy = it; clear("privacyPolicyUrl") }, "https://",
            Modifier.testTag("botapp.field.privacy"), keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Next, enabled = editable)
    }
    // Hosts are edited as free text in up to five visible lines. Splitting and validation are left
    // to BotAppRules when saving.
    FieldGroup(stringResource(R.string.botapp_f_hosts),
        stringResource(R.string.botapp_hosts_hint), error("allowedHosts")) {
        SettingsField(form.hosts, { form.hosts = it; clear("allowedHosts") }, "cdn.example.com",
            Modifier.testTag("botapp.field.hosts"),
            singleLine = false, maxLines = 5, keyboardType = KeyboardType.Uri, enabled = editable)
    }
}

/**
 * Delegates to LaunchModePicker with "botapp.mode" as its test tag and forwards picks to the form.
 */
@Composable
private fun BotAppModeGroup(mode: String, editable: Boolean, onPick: (String) -> Unit) =
    SettingsGroup(header = stringResource(R.string.botapp_f_mode)) {
        LaunchModePicker(mode, editable, "botapp.mode", onPick)
    }

/** AGES as a row of selectable pills. */
@Composable
private fun BotAppAgeGroup(age: String, editable: Boolean, onPick: (String) -> Unit) {
    // Each value in BotAppRules.AGES gets an equal-width cell through weight(1f). The value equal
    // to age is filled with the accent color and drawn semibold.
    val colors = Falcon.colors
    SettingsGroup(header = stringResource(R.string.botapp_f_age)) {
        Row(
            Modifier.fillMaxWidth().padding(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            BotAppRules.AGES.forEach { value ->
                val sel = value == age
                // Remembered per value so each pill keeps a stable click lambda while onPick is
                // unchanged.
                val select = remember(onPick, value) { { onPick(value) } }
                // Test tags drop a trailing "+", so a value like "N+" is tagged "botapp.age.N".
                Box(
                    Modifier.weight(1f).height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (sel) colors.accent else Color.Transparent)
                        .clickable(enabled = editable, role = Role.RadioButton, onClick = select)
                        .testTag("botapp.age.${value.removeSuffix("+")}"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        value,
                        style = FalconType.body.copy(
                            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                        color = if (sel) colors.onAccent else colors.textPrimary,
                    )
                }
            }
        }
    }
}

/**
 * Wraps the ColumnScope version in its own settings group. The arguments are reordered to match
 * that version's signature.
 */
@Composable
private fun BotAppMediaGroup(
    item: OwnerApp,
    limits: OwnerAppLimits,
    editable: Boolean,
    busy: Boolean,
    onIcon: () -> Unit,
    onPreviews: () -> Unit,
) = SettingsGroup {
    BotAppMediaGroup(editable, busy, onIcon, onPreviews, item, limits)
}


/**
 * Icon and previews rows for a saved app. The icon row gets a null click handler while canOpen is
 * false or an icon operation is busy, so it cannot be tapped then.
 */
@Composable
fun ColumnScope.BotAppMediaGroup(
    canOpen: Boolean,
    busy: Boolean,
    onIconClick: () -> Unit,
    onPreviewsClick: () -> Unit,
    app: OwnerApp,
    limits: OwnerAppLimits,
) {
    SettingsRow(
        stringResource(R.string.botapp_f_icon),
        Icons.Outlined.Image,
        MediaTint,
        Modifier.testTag("botapp.row.icon"),
        if (canOpen && !busy) onIconClick else null,
        trailing = RowTrailing.Custom {
            MiniAppIcon(app.name, app.icon, 28.dp)
        },
    )
    // The previews row stays clickable even when editing is off. Its value shows the current
    // preview count against limits.previewsMax.
    SettingsRow(
        stringResource(R.string.botapp_f_previews),
        Icons.Outlined.Collections,
        MediaTint,
        Modifier.testTag("botapp.row.previews"),
        onPreviewsClick,
        value = stringResource(
            R.string.botapp_count,
            app.previews.size,
            limits.previewsMax,
        ),
    )
}

/** The actions group: Test open + Make main + Hide. */
@Composable
private fun BotAppActionsGroup(
    container: AppContainer,
    card: BotCard,
    app: OwnerApp,
    onSaved: (OwnerAppSaved) -> Unit,
    onCardUpdate: (BotCard) -> Unit,
) {
    // Runs its actions in this group's own scope and busy flag, separate from the editor's Save
    // and icon flags.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // The hide action gets this holder rather than the app value, so it reads the app from the
    // most recent composition.
    val freshId = rememberUpdatedState(app)

    // Run one action with a single in-flight guard and failure surfacing.
    fun act(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        scope.launch {
            runCatching { block() }.onFailure { error ->
                Notices.show(botAppRefusalText(context, error))
            }
            busy = false
        }
    }

    SettingsGroup {
        // Test open in the mini-app host.
        SettingsRow(
            stringResource(R.string.botapp_test),
            Icons.Outlined.PlayArrow,
            ActionTint,
            Modifier.testTag("botapp.test"),
            onClick = {
                container.miniApps.open(MiniAppLaunchRequest("test", app.id, hint = MiniAppRef(app.id, app.shortName, app.name, app.domain, app.verified)))
            },
            trailing = RowTrailing.None,
        )
        // Make main — only for a live (active) application.
        if (!app.isMain && app.status == "active") {
            // Hidden for an app that is already main or whose status is anything other than
            // "active".
            SettingsRow(
                stringResource(R.string.botapp_make_main),
                Icons.Outlined.StarOutline,
                ActionTint,
                Modifier.testTag("botapp.main"),
                onClick = {
                    act {
                        // The card callback here is the editor's onPublished, so a returned card
                        // reaches both the caller and the shared state.
                        saveBotMainApp(
                            app = container,
                            card = card,
                            item = app,
                            onCardUpdate = onCardUpdate,
                            context = context
                        )
                    }
                },
                trailing = if (busy) RowTrailing.Busy else RowTrailing.None,
            )
        }
        // Hide / Show.
        SettingsRow(
            stringResource(
                if (app.isHidden) {
                    R.string.botapp_show
                } else {
                    R.string.botapp_hide
                }
            ),
            if (app.isHidden) {
                Icons.Outlined.Visibility
            } else {
                Icons.Outlined.VisibilityOff
            },
            ActionTint,
            Modifier.testTag("botapp.hide"),
            onClick = {
                act {
                    saveBotAppHidden(
                        onSaved = onSaved,
                        app = container,
                        card = card,
                        context = context,
                        latest = freshId
                    )
                }
            },
            trailing = if (busy) RowTrailing.Busy else RowTrailing.None,
        )
    }
}


@Composable
private fun BotAppLinkGroup(app: OwnerApp) {
    // A blank appLink returns before any group is drawn, so neither the link rows nor the QR code
    // appear.
    val context = LocalContext.current
    val link = app.appLink
    if (link.isBlank()) return
    SettingsGroup(header = stringResource(R.string.botapp_link)) {
        val display = link.removePrefix("https://")
        val copy = remember(context, link) {
            {
                // When the clipboard service is unavailable, no clip is set but the copied notice
                // is still shown.
                val cm = context.getSystemService(ClipboardManager::class.java)
                cm?.setPrimaryClip(ClipData.newPlainText("link", link))
                Notices.show(context.getString(R.string.mybots_link_copied))
            }
        }
        SettingsRow(
            title = display,
            icon = Icons.Outlined.ContentCopy,
            tint = LinkTint,
            modifier = Modifier.testTag("botapp.link.copy"),
            onClick = copy,
            trailing = RowTrailing.None,
        )
        // Shares plain text through the system chooser. runCatching keeps any exception from
        // startActivity out of the click handler.
        val share = remember(link, this, context) {
            {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link)
                runCatching { context.startActivity(Intent.createChooser(send, null)) }
                // Returns Unit so the lambda's type matches the click handler instead of returning
                // the Result from runCatching.
                Unit
            }
        }
        SettingsRow(
            title = stringResource(R.string.mybots_link_share),
            icon = Icons.Outlined.Share,
            tint = LinkTint,
            modifier = Modifier.testTag("botapp.link.share"),
            onClick = share,
        )
    }
    // The caption is "@username/shortName" and is drawn under the code.
    BotAppQr(link, "@${app.bot.username}/${app.shortName}")
}

@Composable
private fun BotAppQr(link: String, caption: String) {
    // The bitmap is rebuilt only when the link changes. If QRCode.bitmap returns null, nothing is
    // drawn.
    val qr = remember(link) { QRCode.bitmap(link, side = 480) } ?: return
    Box(
        modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Black caption on a white card gives the code a light quiet zone and dark modules
        // whatever the app theme.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(18.dp)
                .testTag("botapp.qr"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 480-pixel bitmap scaled to 168.dp with FilterQuality.None uses nearest-neighbor
            // sampling, so module edges stay sharp instead of blurring.
            Image(
                bitmap = qr.asImageBitmap(),
                contentDescription = stringResource(R.string.botapp_qr),
                modifier = Modifier.size(168.dp),
                filterQuality = FilterQuality.None,
            )
            Text(
                text = caption,
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun BotAppDeleteRow(onDelete: () -> Unit) {
    // The top padding sets the destructive row apart from the link and QR sections above.
    SettingsGroup(modifier = Modifier.padding(top = 12.dp)) {
        // This is the group's only row, so its divider is turned off. The click just opens the
        // confirmation alert through the callback.
        SettingsRow(
            title = stringResource(R.string.botapp_delete),
            icon = Icons.Outlined.Delete,
            tint = Falcon.colors.danger,
            modifier = Modifier.testTag("botapp.delete"),
            onClick = onDelete,
            showDivider = false,
            trailing = RowTrailing.None,
        )
    }
}

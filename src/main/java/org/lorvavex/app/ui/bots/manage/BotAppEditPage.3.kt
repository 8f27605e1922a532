package org.lorvavex.app.ui.bots.manage

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotAppFieldError
import org.lorvavex.app.data.BotAppRules
import org.lorvavex.app.data.BotCard
import org.lorvavex.app.data.BotManageException
import org.lorvavex.app.data.OwnerApp
import org.lorvavex.app.data.OwnerAppLimits
import org.lorvavex.app.data.OwnerAppSaved
import org.lorvavex.app.data.createBotApp
import org.lorvavex.app.data.deleteBotAppIcon
import org.lorvavex.app.data.editBotApp
import org.lorvavex.app.ui.common.Notices

private fun readFieldError(state: MutableState<BotAppFieldError?>): BotAppFieldError? = state.value

private fun readSuggestions(state: MutableState<List<String>>): List<String> = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setBusyFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readPickerFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setPickerFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun errorOf(
  state: MutableState<BotAppFieldError?>,
  context: Context,
  field: String,
): String? {
  val error = readFieldError(state)
  // Returns text only when the stored error belongs to this field.
  val matched = error?.takeIf { it.field == field }
  return matched?.let {
    botAppErrorText(context, it.code, it.host, it.limit)
  }
}

private fun clear(state: MutableState<BotAppFieldError?>, field: String) {
  val error = readFieldError(state)
  // Leaves an error that belongs to another field untouched.
  if (error?.field == field) setFieldError(state, null)
}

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
  // The photo picker returns null when the user cancels, so nothing is uploaded.
  if (uri == null) return
  // Busy is set before launching, so the screen is blocked before the coroutine starts.
  setBusyFlag(busy, true)
  scope.launch {
    pickIcon(context, uri, container, card, app, apps, onAfterChange, busy)
  }
}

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
    runCatching { deleteBotAppIcon(container.api, card.id, app.id) }
      .onSuccess { saved -> applySaved(apps, onAfterChange, saved) }
      .onFailure { error -> Notices.show(botAppRefusalText(context, error)) }
    // Cleared whether the delete worked or failed.
    setBusyFlag(busy, false)
  }
}

private fun onPickIcon(
  launcher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  menu: MutableState<Boolean>,
) {
  setPickerFlag(menu, false)
  launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}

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
  // Closes the dialog first, so it cannot be confirmed twice while the delete runs.
  setDialogFlag(dialog, false)
  scope.launch {
    deleteApp(container, card, app, apps, context, onDeleted, onAfterChange)
  }
}

private fun applySaved(
  apps: BotAppsState,
  onAfterChange: (BotCard) -> Unit,
  saved: OwnerAppSaved,
) {
  // Either part of the result may be missing. The card goes to the caller before it is applied to
  // the app list.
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
  // Ignores a second tap while a save is still running, so one form never sends two requests.
  if (readBusy(busy)) return
  val existing = readApp(app)
  val draft = form.draft()
  val rule = BotAppRules.check(draft, existing, supportsBot, limits)
  val ruleText = rule?.let { error ->
    setFieldError(fieldError, error)
    botAppErrorText(context, error.code, error.host, error.limit)
  }
  if (rule != null) {
    if (ruleText != null) Notices.show(ruleText)
  } else {
    val body = when (existing) {
      null -> BotAppRules.createBody(draft, supportsBot)
      else -> BotAppRules.patchBody(draft, existing, supportsBot)
    }
    // A create is always sent, but an edit with no changed fields sends nothing and shows no
    // notice.
    if (existing == null || body.isNotEmpty()) {
      setBusy(busy, true)
      // Clears any earlier field error before the request, so a stale error is not shown next to
      // the new result.
      setFieldError(fieldError, null)
      scope.launch {
        runCatching {
          when (existing) {
            null -> createBotApp(container.api, card.id, body)
            else -> editBotApp(container.api, card.id, existing.id, body)
          }
        }.onSuccess { saved ->
          applySaved(apps, onAfterChange, saved)
          setSuggestions(suggestions, emptyList())
          if (existing == null) {
            Notices.show(context.getString(R.string.botapp_created))
            saved.app?.let { onCreated(it.id) }
          } else {
            // Resets the form to the saved app, so the next patch is compared against what the
            // server now holds.
            saved.app?.let { form.reset(it) }
            Notices.show(context.getString(R.string.botapp_saved))
          }
        }.onFailure { error -> refused(context, fieldError, suggestions, error) }
        // Runs after success or failure, because runCatching keeps the failure inside this
        // coroutine.
        setBusy(busy, false)
      }
    }
  }
}

private fun refused(
  context: Context,
  fieldError: MutableState<BotAppFieldError?>,
  suggestions: MutableState<List<String>>,
  error: Throwable,
) {
  // Only a BotManageException carries a refusal. Any other error clears the field error and the
  // suggestions, and shows only the notice.
  val refusal = (error as? BotManageException)?.refusal
  // A field error is stored only when the refusal has a code. A refusal with no field gets an
  // empty field name.
  setFieldError(
    fieldError,
    refusal?.code?.let { code ->
      BotAppFieldError(refusal.field.orEmpty(), code, refusal.host, refusal.limit)
    },
  )
  setSuggestions(suggestions, refusal?.suggestions ?: emptyList())
  Notices.show(botAppRefusalText(context, error))
}

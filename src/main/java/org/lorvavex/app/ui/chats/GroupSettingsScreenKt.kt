package org.lorvavex.app.ui.chats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleResumeEffect
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.Chat
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChatMember
import org.lorvavex.app.ui.common.Failure
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.text

@Composable
fun GroupSettingsScreen(
    chatId: String,
    onBack: () -> Unit,
    onLeft: () -> Unit,
    onOpenMember: (userId: String) -> Unit,
    containerProvider: () -> AppContainer,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on the provider, so it is called once per provider instance, not on each
    // recomposition.
    val container = remember(containerProvider) { containerProvider() }
    val scope = rememberCoroutineScope()
    var chat by remember { mutableStateOf<Chat?>(null) }
    var loadFailed by remember { mutableStateOf<String?>(null) }
    var myId by remember { mutableStateOf("") }
    var autoDeleteSeconds by remember { mutableStateOf<Int?>(null) }
    var selfMember by remember { mutableStateOf<ChatMember?>(null) }
    var isBusy by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    var isLeaving by remember { mutableStateOf(false) }
    var isRemoving by remember { mutableStateOf(false) }
    var isAddingMember by remember { mutableStateOf(false) }
    var isEditingName by remember { mutableStateOf(false) }

    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    // Перезагружает чат с сервера. При ошибке, если чат уже показан,
    // silent подавляет уведомление; если чата ещё нет — ошибка идёт в loadFailed.
    suspend fun reload(silent: Boolean = false) {
        myId = container.tokens.currentUserId().orEmpty()
        runCatching { container.api.chat(chatId) }.onSuccess { loaded ->
            chat = loaded
            // Every successful reload overwrites the local name; a null name becomes an empty
            // field.
            name = loaded.name.orEmpty()
            loadFailed = null
        }.onFailure { e ->
            if (chat == null) {
                loadFailed = Failure(e, R.string.error_load).text(context)
            } else if (!silent) {
                Notices.show(Failure(e, R.string.group_update_failed).text(context))
            }
        }
    }

    // Ноль или меньше отправляется как null — автоудаление выключается.
    fun applyAutoDelete(seconds: Int) {
        scope.launch {
            runCatching {
                container.api.setAutoDelete(chatId, seconds.takeIf { it > 0 })
            }.onSuccess {
                Notices.show(
                    if (seconds == 0) {
                        context.getString(R.string.group_autodelete_now_off)
                    } else {
                        context.getString(R.string.group_autodelete_now_on, autoDeleteSpan(context, seconds))
                    }
                )
            }.onFailure { e ->
                Notices.show(Failure(e, R.string.group_autodelete_failed).text(context))
            }
            // Runs after both success and failure, so the screen reflects the server either way.
            // It is not silent, so a failed reload with a chat already shown posts a notice too.
            reload()
        }
    }

    // Reloads on every resume, not just first composition. Cancelling on pause or dispose stops a
    // load still in flight from writing state once the screen is off. A new chatId restarts the
    // effect.
    LifecycleResumeEffect(chatId) {
        val job = scope.launch { reload() }
        onPauseOrDispose { job.cancel() }
    }

    // Clearing loadFailed first drops the error state while the retry runs. reload sets it again
    // only if loading fails with no chat yet.
    val onRetry: () -> Unit = {
        loadFailed = null
        scope.launch { reload() }
    }
}

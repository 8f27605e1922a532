/*
 * Composable screen that loads the contact cards from the API, picks the one whose subjectId
 * matches userId, and lets the user edit its nickname, save it or delete it. Its state lives in
 * remembered variables. A LaunchedEffect keyed on userId and a reload counter fills them in. The
 * body then shows a spinner, a retry button or the editor, depending on loaded and loadFailed.
 * Save and remove run in a composition-scoped coroutine: they call the server first, then update
 * the local contactCards cache inside runCatching, so a cache failure never changes the message
 * shown.
 */
package org.lorvavex.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.settings.ActionButton
import org.lorvavex.app.ui.settings.LabeledField
import org.lorvavex.app.ui.settings.SettingsTopBar

/**
 * Contact card screen: edits the nickname you give a user.
 *
 * Loads the existing card (if any) and shows the nickname field next to the
 * user's own server. Save/Remove go to the server; on success the local
 * contact card cache is also updated so the UI reflects the change at once.
 */
@Composable
fun ContactCardScreen(
    app: AppContainer,
    userId: String,
    serverName: String,
    onBack: () -> Unit,
) {
    val colors = Falcon.colors
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var name by remember { mutableStateOf("") }
    // The avatar has no field on this screen. It is taken from the loaded card and passed back
    // as-is to setContactCard on save.
    var avatar by remember { mutableStateOf<String?>(null) }
    // True when a card was loaded or has just been saved. It decides whether the Remove button
    // appears.
    var saved by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var loadFailed by remember { mutableStateOf(false) }
    // Used only as an effect key: the retry button increments it, which restarts the load effect.
    var reload by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    // One message slot shared by load, save and remove, so each outcome overwrites the previous
    // one.
    var msg by remember { mutableStateOf<String?>(null) }

    // The effect restarts when userId changes or reload is incremented. Compose cancels the
    // earlier run first.
    LaunchedEffect(userId, reload) {
        // Show the spinner again while (re)loading.
        loaded = false
        try {
            // Fetches every card and keeps the first match. With no match the card is null, so the
            // name is empty, the avatar is null and saved is false.
            val card = app.api.contactCards().firstOrNull { it.subjectId == userId }
            name = card?.nickname ?: ""
            avatar = card?.avatar
            saved = card != null
            loadFailed = false
            msg = null
        } catch (_: Throwable) {
            loadFailed = true
            msg = ctx.getString(R.string.card_load_failed)
        }
        // Set after both the success and the failure branch, so the spinner is replaced either
        // way.
        loaded = true
    }

    Column(
        Modifier.fillMaxSize().background(colors.surface),
        verticalArrangement = Arrangement.Top,
    ) {
        SettingsTopBar(stringResource(R.string.card_title), onBack = onBack)
        if (!loaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.accent)
            }
        } else {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The failed-load message is drawn here in the danger colour, because the editor
                // and its message line below are not composed in this branch.
                if (loadFailed) {
                    // On a failed fetch, offer a retry instead of the editor.
                    msg?.let {
                        Text(it, color = colors.danger, style = TextStyle(fontSize = 14.sp))
                    }
                    ActionButton(
                        text = stringResource(R.string.card_retry_load),
                        enabled = true,
                        onClick = { reload++ },
                    )
                } else {

                LabeledField(
                    stringResource(R.string.card_name),
                    name,
                    { name = it },
                    stringResource(R.string.card_name_hint),
                )
                Text(
                    stringResource(R.string.card_footer, serverName),
                    color = colors.textTertiary,
                    style = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
                )
                // Enabled only when the name has a non-whitespace character. The value is trimmed
                // before sending, so "  Bo " is saved as "Bo".
                ActionButton(
                    text = stringResource(R.string.action_save),
                    enabled = name.isNotBlank(),
                    busy = busy,
                ) {
                    busy = true
                    scope.launch {
                        // The message becomes the saved text on success. On failure it is the
                        // exception's message, or the generic connection text when that message is
                        // null.
                        msg = try {
                            val card = app.api.setContactCard(userId, name.trim(), avatar)
                            saved = true
                            // The local cache write is best effort.
                            runCatching { app.contactCards.put(card) }
                            ctx.getString(R.string.phone_saved)
                        } catch (e: Throwable) {
                            e.message ?: ctx.getString(R.string.common_failed_check_connection)
                        }
                        busy = false
                    }
                }
                if (saved) {
                    androidx.compose.material3.TextButton(
                        onClick = {
                            scope.launch {
                                // Unlike save, remove sets no busy flag, so the button stays
                                // clickable while the request is in flight.
                                msg = try {
                                    app.api.deleteContactCard(userId)
                                    // Remove succeeded server-side; mirror it locally.
                                    name = ""
                                    avatar = null
                                    saved = false
                                    runCatching { app.contactCards.remove(userId) }
                                    ctx.getString(R.string.card_removed)
                                } catch (e: Throwable) {
                                    e.message ?: ctx.getString(R.string.card_remove_failed)
                                }
                            }
                        },
                    ) { Text(stringResource(R.string.card_remove), color = colors.danger,) }
                }
                // Shows the latest save or remove result under the editor.
                msg?.let {
                    Text(it, color = colors.accent, style = TextStyle(fontSize = 14.sp))
                }
            }
            }
        }
    }
}

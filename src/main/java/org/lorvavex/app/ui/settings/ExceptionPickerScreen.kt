package org.lorvavex.app.ui.settings

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import org.lorvavex.app.FalconApp
import kotlinx.coroutines.launch
import org.lorvavex.app.data.PrivacyRule

/**
 * The people and groups who always ([always]) or never see the privacy item [key], picked with
 * the same editor as the call connection exceptions. Done saves the rule ([updatePrivacyRule]);
 * both Done and Cancel leave through the system back.
 */
@Composable
fun ExceptionPickerScreen(key: String, always: Boolean) {
    val context = LocalContext.current
    val app = (context.applicationContext as FalconApp).container
    val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val rules by PrivacyCache.rules.collectAsState()
    val item = PrivacyItem.of(key)
    val rule = rules[key] ?: PrivacyRule(item?.default ?: "everybody")
    CallExceptionsEditor(
        container = app,
        forAlways = always,
        initialPeople = if (always) rule.always else rule.never,
        initialGroups = if (always) rule.alwaysChats else rule.neverChats,
        onCancel = { back?.onBackPressed() },
        onDone = { people, groups ->
            val next = rule.withCallExceptions(always, people, groups)
            PrivacyCache.put(key, next)
            app.scope.launch { updatePrivacyRule(app, key, next, rules[key], context) }
            back?.onBackPressed()
        },
    )
}

package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotCard

// 菜单按钮页:编辑草稿,交给BotSubpage框架保存.
@Composable
internal fun BotMenuButtonPage(
    app: AppContainer,
    card: BotCard,
    state: BotAppsState,
    onBack: () -> Unit,
    onSaved: (BotCard) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // answer为空时自己拉一次.
    androidx.compose.runtime.LaunchedEffect(state) {
        if (state.answer == null) state.load(app, context)
    }
    val menu = card.menuButton
    val initialProcess = if (menu != null && menu.isApp) menu.appId else null
    // key card.id:切换BOT重置草稿,抹掉上个BOT没保存的改动.
    val selectedProcess = rememberSaveable(card.id) { mutableStateOf(initialProcess) }
    val text = rememberSaveable(card.id) { mutableStateOf(menu?.text.orEmpty()) }
    // Not saveable, so error and saving reset after recreation, unlike the draft.
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }

    val textMax = card.limits.menuTextMax
    // Counts code points of the trimmed text, so an emoji is one character: "  hi😀 " trims to
    // "hi😀", 4 UTF-16 units but 3 code points.
    val textLength = text.value.trim().codePointCount(0, text.value.trim().length)
    // Until the answer loads, this list is empty, so only the default row is shown.
    val activeApps = state.answer?.apps?.filter { it.status == "active" }.orEmpty()

    // 与卡上已保存的菜单按钮一致.
    val unchanged = selectedProcess.value == initialProcess &&
        (selectedProcess.value == null || text.value.trim() == menu?.text.orEmpty())
    // The default button can always be saved. An app choice needs 1..textMax code points, so blank
    // text blocks saving even though the field is not flagged red.
    val canSave = selectedProcess.value == null || textLength in 1..textMax
    fun save() {
        error.value = null
        saving.value = true
        scope.launch {
            try {
                // The selection is read once, so type, appId and text all come from the same
                // choice.
                val away = selectedProcess.value
                val result = app.ownerBotClient.updateMenuButton(
                    expectedPid = card.pid,
                    type = if (away == null) org.lorvavex.app.data.MENU_BUTTON_DEFAULT else org.lorvavex.app.data.MENU_BUTTON_APP,
                    appId = away,
                    text = if (away == null) null else text.value.trim(),
                )
                onSaved(BotCard.fromDict(result.card))
            } catch (exc: Exception) {
                // The failure is shown under the list, and the draft is kept so the user can
                // retry.
                error.value = org.lorvavex.app.data.ownerBotControlMessage(context, exc)
            } finally {
                // Reset in finally so the save button comes back after a failure as well as after
                // success.
                saving.value = false
            }
        }
    }

    BotSubpage(
        title = stringResource(R.string.p4_menu_button),
        dirty = !unchanged,
        canSave = canSave,
        saving = saving.value,
        onSave = ::save,
        onBack = onBack,
        testTagRoot = "botapp.menu.page",
    ) {
        Text(
            stringResource(R.string.p4_menu_hint),
            style = MaterialTheme.typography.bodySmall,
            color = BotAccent,
        )

        Column(Modifier.fillMaxWidth().selectableGroup()) {
            // 第一项是默认菜单按钮(不选APP).
            MenuChoiceRow(
                selected = selectedProcess.value == null,
                onClick = { selectedProcess.value = null },
                icon = { Icon(FbIcons.MenuButton, null, Modifier.size(Dimens.IconStandard)) },
                label = stringResource(R.string.p4_menu_default),
                tag = "botapp.menu.default",
            )
            activeApps.forEach { app ->
                // 不能启动的APP也照样显示,只锁点击,不藏起来.
                val ready = org.lorvavex.app.data.BotAppLaunch.canLaunch(app.pid)
                MenuChoiceRow(
                    selected = selectedProcess.value == app.pid,
                    onClick = { if (ready) selectedProcess.value = app.pid },
                    icon = { AppMark(app.displayName, SkyBall, Modifier.size(Dimens.IconStandard), iconPng = app.iconPng) },
                    label = app.displayName,
                    tag = "botapp.menu.app.${app.slug}",
                    alpha = if (ready) 1f else 0.5f,
                )
            }

            // The field shows only for an app choice. Switching to default keeps the typed text in
            // state, but save sends null text for default.
            if (selectedProcess.value != null) {
                BrandSpacer(Dimens.SpaceCompact)
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.p4_menu_text)) },
                    singleLine = true,
                    isError = textLength > textMax,
                    supportingText = { Text("$textLength / $textMax") },
                    shape = MaterialTheme.shapes.medium,
                )
            }
        }

        if (error.value != null) {
            Spacer(Modifier.height(Dimens.SpaceCompact))
            Text(error.value.orEmpty(), color = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
private fun MenuChoiceRow(
    selected: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
    label: String,
    tag: String,
    caption: String? = null,
    alpha: Float = 1f,
    pending: Boolean = false,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .testTag(tag)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = Dimens.SpaceCompact)
            .graphicsLayer { this.alpha = alpha },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null, so the row's selectable handles the click and the radio semantics, and
        // a tap is handled only once.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(Dimens.SpaceCompact))
        icon()
        Spacer(Modifier.width(Dimens.SpaceCompact))
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            if (caption != null) {
                Text(caption, style = MaterialTheme.typography.bodySmall, color = LocalContentColor.current.copy(alpha = 0.72f))
            }
        }
        // pending且已选中的行在行尾标一个等号.
        if (pending && selected && org.lorvavex.app.data.BotAppLaunch.canLaunch(null)) {
            Text("=", style = MaterialTheme.typography.titleMedium, color = BotAccent)
        }
    }
}

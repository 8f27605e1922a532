/*
 * Composable building blocks for bot-management subpages: a centered header, a pinned Save bar,
 * two page shells (a scrolling Column and a LazyColumn), the unsaved-changes dialog those shells
 * show, and a small reference link. The header and MoreLink build a doc URL with
 * BotRules.botsDocUrl from the locale-derived language in siteLang and open it through openSite.
 * Each shell keeps one local flag, `asking`. The system back handler and the top bar's back action
 * set it, and the dialog's three callbacks clear it. The caller owns dirty, canSave and busy, and
 * must update them as the form changes and saving runs.
 */
package org.lorvavex.app.ui.bots.manage

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.BotRules
import org.lorvavex.app.design.AppLocale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.ui.miniapp.openMiniAppExternal
import org.lorvavex.app.ui.settings.CapsuleStyle
import org.lorvavex.app.ui.settings.CapsuleButton
import org.lorvavex.app.ui.settings.SettingsTopBar

/** Doc site language for the current app locale. */
fun siteLang(context: Context): String =
    BotRules.lang(AppLocale.code(context))

/**
 * The header link and MoreLink both call this, so doc pages open the same way from either place.
 */
fun openSite(context: Context, url: String) {
    openMiniAppExternal(context, url)
}

/**
 * Polished centered header.
 */
@Composable
fun BotSubpageHeader(
    title: String,
    text: String,
    anchor: BotRules.Anchor?,
    icon: ImageVector? = null,
    glyph: String? = null,
) {
    val colors = Falcon.colors
    // The context is read here during composition because LocalContext can't be read inside the
    // non-composable clickable lambda below.
    val ctx = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
            .padding(top = 8.dp, bottom = 4.dp)
            .testTag("botsub.header"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(CircleShape)
                .background(colors.accentGradient),
            contentAlignment = Alignment.Center,
        ) {
            // If both icon and glyph are given, the icon wins; if neither is given, the gradient
            // circle is drawn empty.
            when {
                icon != null -> Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = colors.onAccent,
                )
                glyph != null -> Text(
                    text = glyph,
                    style = TextStyle(fontSize = 26.sp, fontWeight = FontWeight.Bold),
                    color = colors.onAccent,
                )
            }
        }
        Text(
            text = title,
            color = colors.textPrimary,
            style = FalconType.title3.copy(fontWeight = FontWeight.Bold),
            textAlign = TextAlign.Center,
        )
        Text(
            text = text,
            color = colors.textSecondary,
            style = FalconType.subheadline,
            textAlign = TextAlign.Center,
        )
        // The "More" link appears only when an anchor is given. The URL is built on each tap, so
        // it uses the locale current at tap time.
        if (anchor != null) {
            Text(
                text = stringResource(R.string.p4_more),
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { openSite(ctx, BotRules.botsDocUrl(siteLang(ctx), anchor)) }
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .testTag("botsub.more"),
                color = colors.chatsGoldText,
                style = FalconType.subheadline.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/** The fixed bottom Save bar. */
@Composable
fun BotSaveBar(
    enabled: Boolean,
    busy: Boolean,
    onSave: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
        // While busy, a 2dp progress bar fills this slot. Otherwise an empty 2dp Box keeps the
        // same height, so the button doesn't shift when saving starts or ends.
        if (busy) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = Falcon.colors.accent,
                trackColor = Color.Transparent,
            )
        } else {
            Box(Modifier.height(2.dp))
        }
        // Save is disabled while busy so repeated taps can't start a second save. Busy is also
        // passed on so the button can show its own busy look.
        CapsuleButton(
            text = stringResource(R.string.p4_save),
            onClick = onSave,
            style = CapsuleStyle.PrimaryGradient,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag("botsub.save"),
            busy = busy,
            enabled = enabled && !busy,
        )
    }
}

/**
 * The shared chrome every bot subpage wears.
 */
@Composable
fun BotSubpage(
    title: String,
    dirty: Boolean,
    canSave: Boolean,
    busy: Boolean,
    onSave: () -> Unit,
    onBack: () -> Unit,
    tag: String,
    /** false hides the Save bar. */
    showSave: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Controls whether the discard dialog is shown. It is remembered state, so it resets if this
    // composable leaves composition.
    var asking by remember { mutableStateOf(false) }
    // Back and the top-bar close both route through one guard: a dirty form first asks
    // "save or discard?" instead of silently dropping the edit.
    val leave: () -> Unit = { if (dirty && showSave) asking = true else onBack() }
    // This intercepts system back whenever the page is composed, so every exit goes through leave
    // and the caller's onBack must do the navigation. When showSave is false the dirty flag is
    // ignored and the page leaves at once.
    BackHandler { leave() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Falcon.colors.surface)
            .imePadding()
            .testTag(tag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(
            title = title,
            onBack = leave,
        )
        // weight(1f) gives the body all the height left over after the top bar and Save bar. Only
        // the body scrolls, and the Save bar stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { content() }
        // Save is enabled only when the form is dirty and valid. For example, dirty=true with
        // canSave=false shows a greyed button; canSave=true with dirty=false does too.
        if (showSave) BotSaveBar(enabled = dirty && canSave, busy = busy, onSave = onSave)
    }
    // Choosing save in the dialog closes it and calls onSave only if canSave && !busy. An invalid
    // form therefore just closes the prompt and stays on the page. The page doesn't leave after
    // saving; that is up to the caller.
    if (asking) {
        BotDiscardDialog(
            onSave = { asking = false; if (canSave && !busy) onSave() },
            onDrop = { asking = false; onBack() },
            onDismiss = { asking = false },
        )
    }
}

/**
 * The LazyColumn twin of [BotSubpage].
 */
@Composable
fun BotSubpageLazy(
    title: String,
    dirty: Boolean,
    canSave: Boolean,
    busy: Boolean,
    onSave: () -> Unit,
    onBack: () -> Unit,
    tag: String,
    content: LazyListScope.() -> Unit,
) {
    var asking by remember { mutableStateOf(false) }
    // Unlike BotSubpage there is no showSave here. The guard checks dirty alone, and the Save bar
    // below is always shown.
    val leave: () -> Unit = { if (dirty) asking = true else onBack() }
    BackHandler { leave() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Falcon.colors.surface)
            .imePadding()
            .testTag(tag),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SettingsTopBar(
            title = title,
            onBack = leave,
        )
        // The bottom gap goes in contentPadding rather than a padding modifier, so the 24dp
        // scrolls with the last item instead of shrinking the viewport.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(bottom = 24.dp),
            content = content,
        )
        BotSaveBar(enabled = dirty && canSave, busy = busy, onSave = onSave)
    }
    // This uses the same dialog wiring as BotSubpage. Save runs only when allowed, drop leaves
    // through onBack, and dismiss keeps the edits.
    if (asking) {
        BotDiscardDialog(
            onSave = { asking = false; if (canSave && !busy) onSave() },
            onDrop = { asking = false; onBack() },
            onDismiss = { asking = false },
        )
    }
}

/**
 * The unsaved-changes prompt shared by [BotSubpage]'s back paths.
 */
@Composable
fun BotDiscardDialog(onSave: () -> Unit, onDrop: () -> Unit, onDismiss: () -> Unit) {
    val colors = Falcon.colors
    // Tapping outside the dialog or pressing back calls onDismiss. That only hides the prompt and
    // keeps the page and its unsaved edits. testTagsAsResourceId is set on the dialog itself so
    // its button tags are exposed as resource IDs.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        title = { Text(stringResource(R.string.p4_discard_title), color = colors.textPrimary) },
        confirmButton = {
            TextButton(
                onClick = onSave,
                modifier = Modifier.testTag("botsub.discard.save"),
            ) {
                // Keeping changes is the gold confirm action, and dropping them is the
                // danger-colored dismiss action.
                Text(
                    stringResource(R.string.p4_discard_save),
                    color = colors.chatsGoldText,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDrop,
                modifier = Modifier.testTag("botsub.discard"),
            ) { Text(stringResource(R.string.p4_discard_drop), color = colors.danger) }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = colors.surfaceSecondary,
    )
}

/** The caption "More" link — opens the bot-area reference page for the [anchor] subject. */
@Composable
fun MoreLink(anchor: BotRules.Anchor, tag: String, centered: Boolean = false) {
    // The context is read during composition for the same reason as in the header: the click
    // lambda can't read LocalContext.
    val ctx = LocalContext.current
    // Modifier order sets the layout. When centered, fillMaxWidth followed by wrapContentWidth
    // centers the text; otherwise it gets a 24dp start indent. The padding before clip adds space
    // outside the ripple. The padding after clickable enlarges the touch target inside the rounded
    // clip.
    Text(
        text = stringResource(R.string.p4_more),
        modifier = Modifier
            .then(if (centered) Modifier.fillMaxWidth().wrapContentWidth() else Modifier.padding(start = 24.dp))
            .padding(top = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable { openSite(ctx, BotRules.botsDocUrl(siteLang(ctx), anchor)) }
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .testTag(tag),
        color = Falcon.colors.chatsGoldText,
        style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
    )
}

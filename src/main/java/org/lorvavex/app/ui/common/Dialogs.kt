/*
 * Provides two reusable confirmation surfaces built on Material 3: a modal bottom sheet that lists
 * caller-supplied actions above a separate cancel button, and a centered alert dialog with one or
 * two buttons. Both take their colours from Falcon.colors and their text styles from FalconType.
 * Neither holds its own shown or hidden flag: outside taps and the sheet's cancel button or the
 * alert's dismiss button all go to the caller's onDismiss, so the caller decides when the surface
 * leaves composition. Sheet actions play a haptic before running their own callback. The alert
 * picks between a single dismiss button and a confirm/cancel pair depending on whether onConfirm
 * and confirmLabel are supplied.
 */
package org.lorvavex.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.CapFontScale
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.FalconType
import org.lorvavex.app.design.rememberHaptics

/**
 * Bottom action sheet: an optional title/message header, one row per action
 * separated by hairline dividers, and a separate cancel button below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FalconConfirmSheet(
    actions: List<ConfirmAction>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    message: String? = null,
    cancelTitle: String = stringResource(R.string.action_cancel),
) {
    val colors = Falcon.colors
    // Remembered once for the sheet, then passed to FalconHaptics.action on every row tap and used
    // as a key for each row's click lambda.
    val haptics = rememberHaptics()
    val sheetState = rememberModalBottomSheetState()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = colors.surfaceSecondary,
    ) {
        CapFontScale(1.65f) {
            // The column scrolls so a long action list stays reachable past the sheet's height,
            // and navigationBarsPadding keeps the cancel panel clear of the system navigation bar,
            // with the extra 12 dp below that inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(bottom = 12.dp),
            ) {
                // ── Header text
                if (title != null || message != null) {
                    // Shown when at least one of title or message is non-null; with only a title
                    // there is a single centered line and no 4 dp gap, since spacedBy only adds
                    // space between children.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        title?.let {
                            Text(
                                it,
                                style = FalconType.footnote.copy(fontWeight = FontWeight.SemiBold),
                                color = colors.textSecondary,
                                textAlign = TextAlign.Center,
                            )
                        }
                        message?.let {
                            Text(
                                it,
                                style = FalconType.footnote,
                                color = colors.textSecondary,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }

                // ── Action rows
                actions.forEachIndexed { idx, action ->
                    if (idx > 0) HorizontalDivider(thickness = 0.5.dp, color = colors.border)
                    // Dividers are drawn only before rows with idx > 0, so three actions get two
                    // dividers and none sits above the first row or below the last. Destructive
                    // rows switch to the danger colour but keep normal weight; only the cancel
                    // button is SemiBold.
                    val color = if (action.destructive) colors.danger else colors.accent
                    // The click lambda is remembered per row, keyed on haptics and the action, so
                    // SheetButton gets the same instance across recompositions until either key
                    // changes.
                    SheetButton(
                        title = action.title,
                        color = color,
                        weight = FontWeight.Normal,
                        onClick = remember(haptics, action) {
                            {
                                // The haptic fires before the action's callback. The row never
                                // calls onDismiss itself, so closing the sheet after an action is
                                // left to action.onClick.
                                FalconHaptics.action(haptics)
                                action.onClick()
                            }
                        },
                    )
                }

                // ── Cancel, set apart in its own rounded panel
                Box(Modifier.height(8.dp))
                // Cancel sits after an 8 dp spacer in its own inset panel with 14 dp rounded
                // corners, and calls onDismiss directly with no haptic, unlike the action rows.
                Box(
                    Modifier
                        .padding(horizontal = 12.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.surfaceSecondary),
                ) {
                    SheetButton(
                        title = cancelTitle,
                        color = colors.accent,
                        weight = FontWeight.SemiBold,
                        onClick = onDismiss,
                    )
                }
            }
        }
    }
}

/**
 * One full-width, centered sheet button; only used by [FalconConfirmSheet].
 */
@Composable
private fun SheetButton(
    title: String,
    color: Color,
    weight: FontWeight,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the ripple and touch area cover the full padded box,
    // which is never shorter than 56 dp even for a one-line title.
    Box(
        Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 56.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            title,
            style = FalconType.body.copy(fontSize = 17.sp, fontWeight = weight),
            color = color,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Centered alert with a rounded card, a centered title and an optional
 * scrollable message.
 */
@Composable
fun FalconAlert(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    message: String? = null,
    /** Shown on the confirm button together with [onConfirm]; without both, that slot dismisses instead. */
    confirmLabel: String? = null,
    onConfirm: (() -> Unit)? = null,
    destructive: Boolean = false,
    dismissTitle: String = stringResource(if (onConfirm == null) R.string.action_ok else R.string.action_cancel),
) {
    val colors = Falcon.colors
    val shape = RoundedCornerShape(20.dp)
    // Back presses and outside taps go to onDismiss. The default dismissTitle is OK when there is
    // no onConfirm and Cancel when there is one.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier,
        title = {
            Text(
                title,
                style = FalconType.headline,
                color = colors.textPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        text = message?.let {
            {
                // The message scrolls inside the dialog, so long text cannot push the buttons off
                // screen; a null message passes a null slot and leaves out the text area entirely.
                Text(
                    it,
                    style = FalconType.footnote,
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                )
            }
        },
        confirmButton = {
            val c = onConfirm
            val t = confirmLabel
            if (c != null && t != null) {
                // Reached only when both onConfirm and confirmLabel are set. The local copies let
                // the null check smart-cast them, and destructive recolours only this button.
                TextButton(onClick = c) {
                    Text(
                        t,
                        style = FalconType.body.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                        color = if (destructive) colors.danger else colors.accent,
                    )
                }
            } else {
                // Fallback slot: with onConfirm null, dismissTitle defaults to OK, so the dialog
                // shows exactly one SemiBold OK button that calls onDismiss.
                TextButton(onClick = onDismiss) {
                    Text(
                        dismissTitle,
                        style = FalconType.body.copy(fontSize = 17.sp, fontWeight = FontWeight.SemiBold),
                        color = colors.accent,
                    )
                }
            }
        },
        dismissButton = if (onConfirm != null) {
            {
                // Present only when onConfirm is set. It uses regular weight, so the SemiBold
                // confirm button reads as the primary choice, for example Delete in danger colour
                // next to Cancel.
                TextButton(onClick = onDismiss) {
                    Text(
                        dismissTitle,
                        style = FalconType.body.copy(fontSize = 17.sp),
                        color = colors.accent,
                    )
                }
            }
        } else {
            // A null slot makes AlertDialog draw no dismiss button, leaving the confirm slot as
            // the only button.
            null
        },
        shape = shape,
        containerColor = colors.surfaceSecondary,
    )
}

/*
 * Holds ready-made composable lambdas that draw parts of the call screen with fixed arguments: a
 * drag handle, a minimize arrow, two security-sheet variants and a centered title column. Each
 * lambda is a standalone value that a caller invokes inside its own composition. None of them
 * shares state with another, and every callback passed in does nothing.
 */
package org.lorvavex.app.calls

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R

internal object CallScreenParts {
    /**
     * The drag handle is white at 30% alpha.
     */
    val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle(color = Color.White.copy(alpha = 0.30f))
    }

    /**
     * The contentDescription is read through stringResource, so this lambda has to run inside a
     * composition.
     */
    val minimizeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowDown,
            contentDescription = stringResource(id = R.string.groupcall_a11y_minimize),
            modifier = Modifier.size(16.dp),
            tint = Color.White.copy(alpha = 0.85f),
        )
    }

    /**
     * This is the direct path with a null second argument, shown with the Changed key state.
     */
    val securitySheetDirect: @Composable () -> Unit = {
        CallSecuritySheetContent(
            path = CallLinkPath(CallLinkPath.Kind.Direct, null),
            keyState = KeyCheckState.Changed,
            subtitle = true,
        )
    }

    /**
     * This is the relay path with rttMs set to 320, paired with a Ready key state that holds four
     * string entries.
     */
    val securitySheetRelay: @Composable () -> Unit = {
        CallSecuritySheetContent(
            path = CallLinkPath(
                kind = CallLinkPath.Kind.Relay,
                rttMs = 320,
            ),
            keyState = KeyCheckState.Ready(
                listOf(
                    "\uD83D\uDC06",
                    "\uD83C\uDF4B",
                    "\uD83D\uDE97",
                    "\uD83C\uDF4B",
                )
            ),
            subtitle = true,
        )
    }

    val titleColumn: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Warning badge is shown, and onMinimize is an empty lambda.
            MinimizeButton(
                inAct = true,
                onMinimize = {},
                badge = CallSecurityUi.Badge.Warning,
            )
            // The title and state are fixed strings, with encrypted set to true while badge stays
            // false.
            CallTitle(
                title = "\u0410\u043D\u043D\u0430",
                state = "5:03",
                encrypted = true,
                badge = false,
            )
            // This is the direct path with 70 as its second argument. The false is passed by
            // position, and onClick ignores taps.
            CallPathLabel(
                CallLinkPath(CallLinkPath.Kind.Direct, 70),
                false,
                onClick = {},
            )
        }
    }
}

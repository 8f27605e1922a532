package org.lorvavex.app.calls

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R

/**
 * Compose-лямбды иконок контролов группового звонка.
 */
internal object GroupCallScreenIcons {

    /** Иконка свёртывания звонка. */
    @JvmField
    val minimizeGroupIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = stringResource(R.string.groupcall_a11y_minimize),
            tint = Color.White.copy(alpha = 0.85f),
            modifier = Modifier.size(16.dp),
        )
    }

    /** Иконка выхода из группового звонка. */
    @JvmField
    val leaveGroupIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CallEnd,
            contentDescription = stringResource(R.string.groupcall_leave),
            tint = Color.White,
            modifier = Modifier.size(24.dp),
        )
    }
}

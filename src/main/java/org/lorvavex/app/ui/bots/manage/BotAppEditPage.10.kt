package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.RowTrailing
import org.lorvavex.app.ui.common.SettingsGroup
import org.lorvavex.app.ui.common.SettingsRow

/**
 * Tapping the row calls onDelete directly, so any confirmation step has to come from the caller.
 */
@Composable
private fun BotAppDeleteRow(onDelete: () -> Unit) {
    SettingsGroup(modifier = Modifier.padding(top = 12.dp)) {
        // This is the only row in its group, so it draws no divider; the test tag "botapp.delete"
        // is the key UI tests find it by.
        SettingsRow(
            label = stringResource(R.string.botapp_delete),
            icon = Icons.Outlined.Delete,
            tint = Falcon.colors.danger,
            modifier = Modifier.testTag("botapp.delete"),
            onClick = onDelete,
            enabled = true,
            showDivider = false,
            trailing = RowTrailing.None,
        )
    }
}

package org.lorvavex.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

// Shows the failure message and a retry button.
@Composable
private fun LoadFailed(onRetry: () -> Unit) {
    val colors = Falcon.colors
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Tests can find this message by the "preview.failed" tag, so renaming the tag breaks any
        // lookup that uses it.
        Text(
            stringResource(R.string.chprev_load_failed),
            style = FalconType.subheadline,
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("preview.failed"),
        )
        // This keeps no retry state, so every tap calls onRetry again, even while a retry is still
        // running.
        TextButton(onClick = onRetry, modifier = Modifier.testTag("preview.retry")) {
            Text(stringResource(R.string.action_retry), color = colors.chatsGoldText)
        }
    }
}

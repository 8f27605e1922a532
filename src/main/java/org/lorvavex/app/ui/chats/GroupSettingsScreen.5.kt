package org.lorvavex.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon

// Auto-delete intervals offered in the picker, in seconds.
private val autoDeleteSteps: List<Int> = listOf(0, 86400, 604800, 2592000)

@Composable
private fun AutoDeleteSheet(
    chosen: Int,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    val colors = Falcon.colors
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = colors.surfaceSecondary) {
        // The padding comes after verticalScroll, so it is part of the scrolled content and the
        // last row can scroll clear of the navigation bar.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
        ) {
            Text(
                stringResource(R.string.group_disappearing),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = colors.textPrimary,
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
            )
            Text(
                stringResource(R.string.group_autodelete_hint),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = colors.textSecondary,
                style = TextStyle(fontSize = 13.sp),
            )
            // Steps are seconds, so 86400 is one day, 604800 seven days and 2592000 thirty days.
            // Each row passes its value to onPick but does not close the sheet itself.
            for (s in autoDeleteSteps) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable { onPick(s) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight makes the title take the remaining width, which keeps the check icon
                    // at the row's end.
                    Text(autoDeleteTitle(s), modifier = Modifier.weight(1f), color = colors.textPrimary, style = TextStyle(fontSize = 16.sp))
                    // The check appears only when chosen equals a step exactly, so a value outside
                    // autoDeleteSteps leaves every row unchecked.
                    if (s == chosen) {
                        Icon(Icons.Default.Check, null, Modifier.size(20.dp), tint = colors.accent)
                    }
                }
            }
        }
    }
}

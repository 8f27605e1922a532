package org.lorvavex.app.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R

/** A plain top bar: a back button at the start and the [title] content centred. */
@Composable
fun FalconTopBar(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    title: @Composable () -> Unit,
) {
    Box(
        modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        GoldCircleButton(
            Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            stringResource(R.string.topbar_back),
            onBack,
            Modifier.align(Alignment.CenterStart).testTag("topbar.back"),
            size = 40.dp,
            iconSize = 24.dp,
        )
        // The side padding keeps a long title clear of the back button.
        Box(Modifier.align(Alignment.Center).padding(horizontal = 52.dp)) { title() }
    }
}

/*
 * Builds a full-screen sheet from a header bar over a content column. The header's left button is
 * chosen from the leading and trailing slots, and system back is routed to onDismiss.
 */
package org.lorvavex.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconType

/**
 * A full-height sheet: a centred [title] between [leading] and [trailing] header buttons, then
 * [content]; [headerHeight] and [headerTitleStyle] size the header. System back calls [onDismiss]; with neither header button given, a back chevron does too.
 */
@Composable
fun SheetScaffold(
    title: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    headerHeight: Dp = Dp.Unspecified,
    headerTitleStyle: TextStyle = FalconType.headline,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Registered every time, so while the sheet is shown system back always dismisses it, whatever
    // buttons the header has.
    BackHandler(onBack = onDismiss)
    // A given leading button always wins. With neither leading nor trailing, a 44dp back chevron
    // that calls onDismiss fills the slot. With only trailing, the left slot stays empty and
    // system back is the way out.
    val back: (@Composable () -> Unit)? = leading ?: if (trailing == null) {
        {
            GoldCircleButton(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                stringResource(R.string.topbar_back),
                onDismiss,
                Modifier.testTag("sheet.back"),
                size = 44.dp,
                iconSize = 26.dp,
            )
        }
    } else null
    Column(modifier.fillMaxSize().background(Falcon.colors.chatsBackground)) {
        // An unspecified headerHeight adds no height modifier, so the bar keeps its own height.
        CenteredTitleBar(
            title,
            if (headerHeight.isSpecified) Modifier.height(headerHeight) else Modifier,
            leading = back,
            trailing = trailing,
            titleStyle = headerTitleStyle,
            statusBar = false,
        )
        content()
    }
}

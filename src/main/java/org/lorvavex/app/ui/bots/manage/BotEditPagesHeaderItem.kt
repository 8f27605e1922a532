package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.lorvavex.app.R
import org.lorvavex.app.data.BotRules

/**
 * Commands subpage header, anchored at BotRules.Anchor.Commands and given "/" as its leading text.
 */
@Composable
internal fun LazyItemScope.BotEditPagesHeaderItem() {
    BotSubpageHeader(stringResource(R.string.p4_row_commands), stringResource(R.string.p4_commands_text),
        anchor = BotRules.Anchor.Commands, glyph = "/")
}

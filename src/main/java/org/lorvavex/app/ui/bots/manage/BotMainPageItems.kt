/*
 * Exposes BotFrozenNote and BotRulesFooter as LazyItemScope composables so each can be placed as a
 * lazy-list item.
 */
package org.lorvavex.app.ui.bots.manage

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.BotFrozenNoteItem() {
    BotFrozenNote()
}

@Composable
internal fun LazyItemScope.BotRulesFooterItem() {
    BotRulesFooter()
}

package org.lorvavex.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.lorvavex.app.R

// Shared list items for the invite links screen: the hidden banner and the section headers and footer.
internal object InviteLinksListItems {
    /**
     * Stored once in an object, so each list item reuses the same lambda instance.
     */
    val hiddenBanner: @Composable LazyItemScope.() -> Unit = { HiddenBanner() }

    /**
     * Header titles resolve through stringResource during composition and follow the current
     * locale.
     */
    val othersHeader: @Composable LazyItemScope.() -> Unit = { GoldHeader(stringResource(R.string.links_section_others)) }

    val revokedHeader: @Composable LazyItemScope.() -> Unit = { GoldHeader(stringResource(R.string.links_section_revoked)) }

    val additionalHeader: @Composable LazyItemScope.() -> Unit = { GoldHeader(stringResource(R.string.links_section_additional)) }

    val additionalFooter: @Composable LazyItemScope.() -> Unit = { GoldFooter(stringResource(R.string.links_additional_footer)) }
}

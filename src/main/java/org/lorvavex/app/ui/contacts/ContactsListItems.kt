package org.lorvavex.app.ui.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.lorvavex.app.R
import org.lorvavex.app.ui.common.SectionTitle
import org.lorvavex.app.ui.common.SectionTitleStyle

/** Title item above the global search results of the contacts tab. */
internal val contactsGlobalSearchTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(stringResource(R.string.contacts_global_search), SectionTitleStyle.Caps)
}

/** Loading item shown while the global search runs. */
internal val contactsSearchLoading: @Composable LazyItemScope.() -> Unit = {
    Loading(vertical = 16.dp)
}

/** Item shown when the search found nobody. */
internal val contactsNothingFound: @Composable LazyItemScope.() -> Unit = {
    NothingFound()
}

/** Title item above the address book section of the invite screen. */
internal val inviteBookSectionTitle: @Composable LazyItemScope.() -> Unit = {
    SectionTitle(stringResource(R.string.invite_section_book), SectionTitleStyle.Caps)
}

package org.lorvavex.app.ui.newchat

import org.lorvavex.app.R

/** Human users only — bots are not offered for groups. */
fun groupPickable(
    people: List<Person>,
): List<Person> =
    people.filterNot { it.isBot }

/** Hint shown above the people list, for a channel or a group. */
fun newGroupPickBelow(
    kind: GroupKind,
): Int = if (kind == GroupKind.Channel) {
    // Channels get their own hint; every other kind uses the group text.
    R.string.newchannel_pick_below
} else {
    R.string.newgroup_pick_below
}

/** Footer shown once people are selected. */
fun newGroupSelectedFooter(
    kind: GroupKind,
): Int = if (kind == GroupKind.Channel) {
    R.string.newchannel_selected_footer
} else {
    // Any kind that is not Channel falls back to the group footer.
    R.string.newgroup_footer
}

/**
 * Channel-type section footers: a Public channel shows three
 * helper lines; a Private one shows a single private line.
 */
fun newChannelTypeFooter(
    public: Boolean,
): List<Int> = if (public) {
    listOf(
        R.string.chtype_public_footer,
        R.string.chtype_rules,
        R.string.chtype_warning,
    )
} else {
    // Still a list, so callers treat both branches alike.
    listOf(R.string.chtype_private_footer)
}

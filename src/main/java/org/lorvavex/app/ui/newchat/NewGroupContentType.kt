/*
 * Supplies a lazy-list content-type lambda that gives null for every row index.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.Composable

@Composable
internal fun NewGroupContentType(
    items: List<Person>,
): (Int) -> Any? {
    return { index ->
        items[index]
        null
    }
}

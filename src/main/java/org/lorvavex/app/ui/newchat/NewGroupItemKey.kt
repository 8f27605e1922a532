/*
 * Turns an index-and-person key function into the index-only key lambda that lazy lists take.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.runtime.Composable

@Composable
internal fun NewGroupItemKey(
    items: List<Person>,
    key: (Int, Person) -> Any,
): (Int) -> Any {
    return { index -> key(index, items[index]) }
}

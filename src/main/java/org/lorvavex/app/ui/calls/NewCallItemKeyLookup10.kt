/*
 * Maps a list index to the key of the person at that index.
 */
package org.lorvavex.app.ui.calls

import org.lorvavex.app.data.UserBasic

class NewCallItemKeyLookup10(
    private val key: (UserBasic) -> Any,
    private val items: List<UserBasic>,
) : (Int) -> Any? by ({ i: Int -> key(items[i]) })

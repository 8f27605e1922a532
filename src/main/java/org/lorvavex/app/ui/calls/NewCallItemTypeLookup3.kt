/*
 * Maps a list index to the content type of the person there.
 */
package org.lorvavex.app.ui.calls

import org.lorvavex.app.data.UserBasic

class NewCallItemTypeLookup3(
    private val contentType: (Any?) -> Any?,
    private val items: List<UserBasic>,
) : (Int) -> Any? by ({ i: Int -> contentType(items[i]) })

/*
 * Maps every item to a null key, whatever the item is.
 */
package org.lorvavex.app.ui.stories.viewers

public val DefaultItemKey: (Any?) -> Any? = { null }

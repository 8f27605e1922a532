/*
 * A key function that ignores its argument and returns null for every value.
 */
package org.lorvavex.app.ui.settings

private object EditorBackgroundNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}

package org.lorvavex.app.ui.settings

/** Looks the item up and gives no content type. */
internal class FolderEditorContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // An out-of-range i throws here before null is returned.
        items[i]
        return null
    }
}

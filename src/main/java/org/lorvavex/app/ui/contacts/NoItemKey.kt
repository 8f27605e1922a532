package org.lorvavex.app.ui.contacts

// Supplies no key for any item.
private object NoItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

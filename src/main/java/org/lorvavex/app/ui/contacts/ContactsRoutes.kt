package org.lorvavex.app.ui.contacts

/** Contacts tab's own sub-routes. */
object ContactsRoutes {
    /**
     * Both routes share the "contacts/" prefix.
     */
    const val INVITE = "contacts/invite"
    const val REGISTERED = "contacts/registered"
}

package org.lorvavex.app.ui.chat

/** How many protected chat windows are active right now. */
internal object ProtectedScreens {
    /**
     * Plain counter with no locking; increments and decrements must stay balanced.
     */
    var held = 0
}

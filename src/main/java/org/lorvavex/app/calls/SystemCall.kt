package org.lorvavex.app.calls

/** The one live self-managed Telecom connection of the app, if any. */
object SystemCall {
    @Volatile
    var current: FalconConnection? = null
        private set

    /** A new connection takes the place of the previous one, which is closed. */
    @Synchronized
    fun replace(connection: FalconConnection) {
        val old = current
        current = connection
        if (old != null && old !== connection) old.finish(android.telecom.DisconnectCause.CANCELED)
    }

    @Synchronized
    fun forget(connection: FalconConnection) {
        if (current === connection) current = null
    }

    /** Closes the live connection with [cause] and forgets it. */
    @Synchronized
    fun finish(cause: Int) {
        val c = current ?: return
        current = null
        c.finish(cause)
    }
}

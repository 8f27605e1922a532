package org.lorvavex.app.calls

/** Direct calls only when explicitly allowed. */
object P2pRules {
    /** An unknown value counts as not allowed. */
    fun direct(allowed: Boolean?): Boolean = allowed == true
}

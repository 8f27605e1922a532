/*
 * Maps raw status strings to invite states; only Active works, while Revoked and Orphaned count as
 * dead.
 */
package org.lorvavex.app.data

enum class InviteState {
    Active, Revoked, Orphaned, Expired, Exhausted;

    val works: Boolean get() = this == Active
    val dead: Boolean get() = this == Revoked || this == Orphaned

    companion object {
        /**
         * Null or unknown strings, "revoked" included, map to Revoked.
         */
        fun from(raw: String?): InviteState = when (raw) {
            "active"    -> Active
            "expired"   -> Expired
            "exhausted" -> Exhausted
            "orphaned"  -> Orphaned
            else        -> Revoked
        }
    }
}

package org.lorvavex.app.ui.settings

/** The notification rule for one kind of chat. */
data class NotificationKind(
    /** Whether notifications of this kind show at all. */
    val show: Boolean = true,
    /** Whether a notification shows the message, or only its existence. */
    val preview: Boolean = true,
    /** The sound played, or `"none"` for silence. */
    val sound: String = "default",
    ) {
    /** Whether this rule plays anything. */
    val soundOn: Boolean get() = sound != "none"

    /** This rule, asked to sound — restoring [restore] unless it is silence — or to stop sounding. */
    fun withSound(on: Boolean, restore: String = "default"): NotificationKind =
        copy(sound = if (on) restore.takeUnless { it == "none" } ?: "default" else "none")
}

package org.lorvavex.app.ui.stories.viewers

/** The actions offered by the story menu. */
enum class StoryMenuAction {
    Speed, CopyLink,

    Privacy,

    Views,

    Save,

    KeepOnProfile,
    RemoveFromProfile,

    HideViews,

    Block, Report,
    Delete,
    ;

    /**
     * Only Block, Report and Delete count as destructive.
     */
    val destructive: Boolean get() = this == Block || this == Report || this == Delete
}

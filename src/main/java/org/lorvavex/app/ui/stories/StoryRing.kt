/*
 * Enumerates the four states a story ring can be drawn in.
 */
package org.lorvavex.app.ui.stories

enum class StoryRing {
    Unviewed,

    Viewed,

    Uploading,

    Failed,
}

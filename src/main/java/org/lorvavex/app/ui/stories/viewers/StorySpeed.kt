package org.lorvavex.app.ui.stories.viewers

/** Playback speeds for stories. */
enum class StorySpeed(val rate: Float) {
    /**
     * The rate multiplies normal speed, so 0.5 plays at half speed.
     */
    Half(0.5f),
    Normal(1f),
    OneAndHalf(1.5f),
    Double(2f),
}

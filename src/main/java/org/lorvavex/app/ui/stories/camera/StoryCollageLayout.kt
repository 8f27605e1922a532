/*
 * Lays out each collage as cells in unit coordinates, which StoryCollageComposer reads by index:
 * piece i is drawn into cell i, after StoryCollageGeometry.pixelRect scales that cell to the
 * 1080×1920 frame. The cells getter builds a new list on every read.
 */
package org.lorvavex.app.ui.stories.camera

/**
 * The collage arrangements the shooter offers: 2 stacked, 2 side-by-side,
 * 3, 4 and 6 cells.
 */
enum class StoryCollageLayout(val code: String) {
    Stacked("2v"),
    SideBySide("2h"),
    Three("3"),
    Four("4"),
    Six("6"),
    ;

    /** All cells in unit coordinates; for [Three] the big cell comes first. */
    val cells: List<StoryRect>
        get() = when (this) {
            Stacked -> listOf(
                StoryRect.of(0f, 0f, 1f, 0.5f),
                StoryRect.of(0f, 0.5f, 1f, 0.5f),
            )
            SideBySide -> listOf(
                StoryRect.of(0f, 0f, 0.5f, 1f),
                StoryRect.of(0.5f, 0f, 0.5f, 1f),
            )
            Three -> listOf(
                StoryRect.of(0f, 0f, 1f, 0.5f),
                StoryRect.of(0f, 0.5f, 0.5f, 0.5f),
                StoryRect.of(0.5f, 0.5f, 0.5f, 0.5f),
            )
            Four -> listOf(
                StoryRect.of(0f, 0f, 0.5f, 0.5f),
                StoryRect.of(0.5f, 0f, 0.5f, 0.5f),
                StoryRect.of(0f, 0.5f, 0.5f, 0.5f),
                StoryRect.of(0.5f, 0.5f, 0.5f, 0.5f),
            )
            // Cells run row by row: i % 2 picks the column (left 0 or 0.5) and i / 2 the row in
            // thirds, so i = 3 starts at left 0.5, top 1/3.
            Six -> (0 until 6).map { i ->
                StoryRect.of((i % 2) * 0.5f, (i / 2) * (1f / 3f), 0.5f, 1f / 3f)
            }
        }

    /**
     * Builds the whole cell list just to count it.
     */
    val count: Int get() = cells.size

    companion object {
        val DEFAULT = Four
    }
}

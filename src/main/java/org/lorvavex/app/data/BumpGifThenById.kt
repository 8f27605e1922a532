package org.lorvavex.app.data

import java.util.Comparator

/** Tie-break pass: keeps the previous ordering, then orders by id, descending. */
internal class BumpGifThenById(
    private val first: Comparator<SavedGif>,
) : Comparator<SavedGif> {
    override fun compare(left: SavedGif, right: SavedGif): Int {
        val primary = first.compare(left, right)
        // Only equal primary results reach here; ids are swapped, so larger ids come first.
        return if (primary != 0) primary else compareValues(right.id, left.id)
    }
}

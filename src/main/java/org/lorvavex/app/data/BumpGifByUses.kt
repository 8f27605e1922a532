package org.lorvavex.app.data

import java.util.Comparator

/** Orders GIFs by use count, most-used first. */
internal class BumpGifByUses : Comparator<SavedGif> {
    /**
     * Arguments are swapped so higher counts sort first: uses 5 precedes uses 2.
     */
    override fun compare(left: SavedGif, right: SavedGif): Int = compareValues(right.uses, left.uses)
}

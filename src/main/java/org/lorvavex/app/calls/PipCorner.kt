/*
 * Names the four PiP corners with short string keys and top/left flags; two lookups turn a stored
 * key or a pair of flags back into a corner.
 */
package org.lorvavex.app.calls

/** Róg okna PiP. Przyciąganie i zapamiętywanie liczy się od rogu, nie od piksela. */
enum class PipCorner(val key: String) {
    TopLeft("tl"),
    TopRight("tr"),
    BottomRight("br"),
    BottomLeft("bl");

    val top: Boolean get() = this == TopLeft || this == TopRight
    val left: Boolean get() = this == TopLeft || this == BottomLeft

    companion object {
        val default = TopRight

        /**
         * Null or unknown keys fall back to TopRight.
         */
        fun of(key: String?): PipCorner = entries.firstOrNull { it.key == key } ?: default

        fun of(top: Boolean, left: Boolean): PipCorner = when {
            top && left -> TopLeft
            top -> TopRight
            left -> BottomLeft
            else -> BottomRight
        }
    }
}

package org.lorvavex.app.ui.settings

import android.content.Context

/**
 * The locally kept set of sticker packs the user hid from the Store rail, stored in shared
 * preferences and used to filter those packs out on the client.
 */
internal object HiddenStorePacks {
  private const val PREFS = "stickers"
  private const val KEY = "hiddenStorePacks"

  /** Pure: a newline separated payload of pack ids to a set. */
  fun decode(raw: String?): Set<String> =
    (raw ?: "").split('\n').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

  /** Pure: a set of pack ids back to the newline payload. */
  fun encode(ids: Set<String>): String = ids.joinToString("\n")

  fun load(context: Context): Set<String> =
    try {
      // Example: a stored value " a\n\nb \n" decodes to {a, b}. A missing key decodes to an empty
      // set, and any read error also gives an empty set.
      decode(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null))
    } catch (_: Throwable) {
      emptySet()
    }

  /** Records [id] as hidden and returns the new set. Best effort: a failed write is ignored. */
  fun add(context: Context, id: String): Set<String> {
    // Reloads from storage before adding; adding an id already present leaves the set unchanged.
    val next = load(context) + id
    try {
      context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY, encode(next))
        .apply()
    } catch (_: Throwable) {
      // Best effort.
    }
    // apply() writes in the background, so the returned set can be ahead of what is stored.
    return next
  }
}

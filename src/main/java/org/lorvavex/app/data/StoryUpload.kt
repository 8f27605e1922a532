package org.lorvavex.app.data

/** Effective duration: the positive length closest to 24, default 24. */
fun storyDefaultDuration(durations: List<Int>): Int =
    durations.filter { it > 0 }.minByOrNull { kotlin.math.abs(it - 24) } ?: 24

/**
 * Audience → (allowed ids, excluded ids) for a story upload:
 * "selected" whitelists [selected], "close" sends neither, any other
 * audience blacklists [excluded].
 */
fun storyRecipients(
    audience: String,
    selected: Collection<String>,
    excluded: Collection<String>,
): Pair<List<String>, List<String>> = when (audience) {
    "selected" -> selected.toList() to emptyList()
    "close" -> emptyList<String>() to emptyList()
    else -> emptyList<String>() to excluded.toList()
}

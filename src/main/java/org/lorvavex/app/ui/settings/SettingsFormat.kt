package org.lorvavex.app.ui.settings

import org.lorvavex.app.data.PrivacyRule
import org.lorvavex.app.data.SessionInfo

// ─── Formatting & small pure helpers ──────────────────────────────────────────

/** How long an inactive account may live, in days. Null = never. */
internal val awayOptions: List<Int?> = listOf(null, 30, 90, 180, 365)

/**
 * Formats a raw phone number as "+CC NNN NNN ...": a one-digit country code
 * for numbers of up to 11 digits starting with 7, three digits otherwise.
 * Numbers with fewer than 8 digits are returned unchanged.
 */
internal fun prettyPhone(raw: String): String {
    val digits = raw.filter { it.isDigit() }
    // The raw input is returned as given, with no digit filtering.
    if (digits.length < 8) return raw
    // Example: "79161234567" has 11 digits and starts with 7, so it becomes "+7 916 123 456 7".
    // Numbers with 12 or more digits, or a different leading digit, take three.
    val country = if (digits.length > 11 || !digits.startsWith("7")) 3 else 1
    val rest = digits.drop(country)
    val tail = rest.chunked(3).joinToString(" ")
    return "+${digits.take(country)} $tail"
}

/** Label for an away-deletion period: whole years, else months (at least one). */
internal fun awayLabel(days: Int?): AwayLabel = when {
    days == null || days <= 0 -> AwayLabel.Never
    // 365 gives Years(1) and 730 gives Years(2). 180 gives Months(6). Anything under 30 days
    // rounds up to Months(1).
    days % 365 == 0 -> AwayLabel.Years(days / 365)
    else -> AwayLabel.Months((days / 30).coerceAtLeast(1))
}

/** Current session first, then most-recently-active. */
internal fun sortSessions(items: List<SessionInfo>): List<SessionInfo> = items.sortedWith(
    compareByDescending<SessionInfo> { it.current }
        .thenByDescending { it.lastActiveAt ?: "" },
)

/**
 * Share of each storage part, summing to 1. Every non-empty part gets at
 * least [floor]; the remainder is split in proportion to size. All zeros if
 * nothing is stored.
 */
internal fun storageShares(parts: List<Long>, floor: Float = 0.04f): List<Float> {
    val clamped = parts.map { it.coerceAtLeast(0) }
    val total = clamped.sum()
    // Negative sizes count as empty. If all parts are empty, the shares sum to 0, not 1.
    if (total <= 0) return List(parts.size) { 0f }

    // Reserve the floor for each non-empty part; if that alone fills the
    // whole, split evenly between them instead.
    val nonzero = clamped.count { it > 0 }
    val reserved = floor * nonzero
    if (reserved >= 1f) return clamped.map { if (it > 0) 1f / nonzero else 0f }
    // Example: [90, 10] with floor 0.04 reserves 0.08. That gives 0.04 + 0.9 × 0.92 = 0.868 and
    // 0.04 + 0.1 × 0.92 = 0.132.
    return clamped.map { part ->
        if (part <= 0) 0f else floor + (part.toFloat() / total) * (1f - reserved)
    }
}

/**
 * Sets [people] and [groups] as the "always" exceptions (or the "never" ones
 * when [forAlways] is false) and removes them from the opposite lists.
 */
internal fun PrivacyRule.withCallExceptions(
    forAlways: Boolean,
    people: List<String>,
    groups: List<String>,
): PrivacyRule {
    // The sets make membership checks fast. distinct() drops duplicates but keeps first-seen
    // order.
    val peopleSet = people.toSet()
    val groupSet = groups.toSet()
    return if (forAlways) {
        copy(
            always = people.distinct(),
            never = never.filterNot { it in peopleSet },
            alwaysChats = groups.distinct(),
            neverChats = neverChats.filterNot { it in groupSet },
        )
    } else {
        copy(
            always = always.filterNot { it in peopleSet },
            never = people.distinct(),
            alwaysChats = alwaysChats.filterNot { it in groupSet },
            neverChats = groups.distinct(),
        )
    }
}

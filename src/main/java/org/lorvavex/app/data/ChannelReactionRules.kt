package org.lorvavex.app.data

/**
 * Rules for reactions on channel posts, pure functions without state.
 *
 * Two gates, independent:
 *   - `allowed`: which emoji may be added (or any emoji when `anyEmoji`)
 *   - `maxReactionKinds`: how many DIFFERENT emojis a single post may hold.
 *     Once a post has reached it, no new emoji can be added, while an
 *     existing one can still be joined. Outside a channel there is no limit.
 */
object ChannelReactionRules {

    /** Number of slots in the quick reaction bar. */
    const val BAR_SIZE = 7

    /** Upper bound for the number of distinct emojis a post may hold. */
    const val MAX_KINDS = 11

    /**
     * Resolves the policy of a chat. `null` for anything that is not a channel,
     * or when `posts4` is off: then the bar works with the user's recent emojis
     * and every emoji is allowed.
     */
    fun policy(chat: Chat?, posts4: Boolean): ChannelReactionPolicy? {
        if (chat == null) return null
        if (chat.type != "channel") return null
        if (!posts4) return null
        // coerceIn maps 0 or negative limits to 1 and anything above 11 to 11, so an empty post is
        // never full.
        return ChannelReactionPolicy(
            enabled = chat.reactionsEnabled,
            // Blank entries are dropped from the whitelist.
            allowed = chat.allowedReactions.orEmpty().filter { it.isNotBlank() },
            maxKinds = chat.maxReactionKinds.coerceIn(1, MAX_KINDS),
        )
    }

    /** Canonical form: `❤️` vs `❤` are the same emoji. */
    fun norm(emoji: String): String = emoji.replace("\uFE0F", "")

    /**
     * Distinct emojis present in a post, by order of popularity
     * (grouped by canonical form, the first original is kept).
     */
    fun kinds(reactions: List<Reaction>): List<String> =
        reactions.groupBy { norm(it.emoji) }
            .entries
            .sortedByDescending { it.value.size }
            .map { it.value.first().emoji }

    /** Is the emoji allowed by the policy? `anyEmoji` opens everything. */
    fun allows(policy: ChannelReactionPolicy, emoji: String): Boolean =
        policy.anyEmoji || policy.allowed.any { norm(it) == norm(emoji) }

    /** The post already has the ceiling of different emojis. */
    fun full(policy: ChannelReactionPolicy, postKinds: List<String>): Boolean =
        postKinds.distinctBy { norm(it) }.size >= policy.maxKinds

    /**
     * May THIS emoji be ADDED to the post? It must be allowed by the policy;
     * an emoji already present can then be joined even when the post is full.
     * Outside a channel it is always permitted.
     */
    fun canAdd(emoji: String, policy: ChannelReactionPolicy?, postKinds: List<String>): Boolean {
        if (policy == null) return true
        if (!policy.enabled) return false
        if (!allows(policy, emoji)) return false
        // This check runs after allows, so an emoji already on the post but missing from the
        // whitelist is still refused. An allowed one is joined without the full check.
        if (postKinds.any { norm(it) == norm(emoji) }) return true
        // Kinds count by canonical form: with maxKinds 3, ["❤️", "❤", "👍"] counts as 2 and is not
        // full.
        return !full(policy, postKinds)
    }

    /** Reactions are hidden only when the channel has turned them off. */
    fun showsReactions(policy: ChannelReactionPolicy?): Boolean =
        policy == null || policy.enabled

    /**
     * The quick reaction bar of a post, at most [size] emojis.
     * Without a policy it is built from the recent emojis; with reactions
     * turned off it is empty. A full post offers only its current kinds;
     * otherwise the allowed recent emojis come first, then the whitelist
     * (or [fill] when any emoji is allowed). The user's own reactions that
     * are not in the bar yet are put in front of it.
     */
    fun bar(
        recent: List<String>,
        policy: ChannelReactionPolicy?,
        postKinds: List<String>,
        fill: List<String> = RecentReactions.FILL,
        size: Int = BAR_SIZE,
        /** The user's own reactions, placed in front of the bar. */
        mine: List<String> = emptyList(),
    ): List<String> {
        // Without a policy, [mine] is not used at all.
        if (policy == null) return RecentReactions.barOf(recent, size)
        if (!policy.enabled) return emptyList()

        val slots = ArrayList<String>(size)
        val seen = HashSet<String>()
        fun add(emoji: String) {
            if (slots.size >= size) return
            if (emoji.isBlank()) return
            // Dedup goes by canonical form, so ❤️ and ❤ share one slot and the first variant wins.
            // Calls made earlier take priority once the bar is at [size].
            if (seen.add(norm(emoji))) slots.add(emoji)
        }

        // When the post is full, its current kinds are added without the allows check.
        if (full(policy, postKinds)) {
            // Saturated: the bar only offers what the post already has.
            postKinds.forEach(::add)
        } else {
            // Recent emojis that look like a single emoji and pass the policy.
            recent.filter { RecentReactions.looksLikeOneEmoji(it) && allows(policy, it) }.forEach(::add)
            // Fill: the whitelist if there is one, otherwise the default fill.
            val base = if (!policy.anyEmoji) policy.allowed else fill
            base.forEach(::add)
        }

        // The user's own reactions missing from the bar go in front of it.
        val own = mine.filter { it.isNotBlank() && norm(it) !in seen }.distinctBy { norm(it) }
        if (own.isEmpty()) return slots
        // Own reactions take the front and push the tail out: with size 7, two own reactions and
        // seven slots give the two plus the first five slots.
        return (own + slots).take(size)
    }

    /**
     * WHAT the post may receive from the reaction panel:
     *   no policy     -> Catalog
     *   disabled      -> None
     *   full          -> None
     *   anyEmoji      -> Catalog
     *   allowed[]     -> Only(allowed)
     */
    fun panel(policy: ChannelReactionPolicy?, postKinds: List<String>): ReactionPanel {
        if (policy == null) return ReactionPanel.Catalog
        if (!policy.enabled) return ReactionPanel.None
        if (full(policy, postKinds)) return ReactionPanel.None
        // The full check comes first, so even an any-emoji channel closes the panel once the limit
        // is reached.
        if (policy.anyEmoji) return ReactionPanel.Catalog
        return ReactionPanel.Only(policy.allowed.distinctBy { norm(it) })
    }

    /**
     * May this chip be tapped? Always when it is the user's own reaction
     * (to undo it), otherwise only if the emoji may be added.
     */
    fun chipTappable(
        emoji: String,
        mine: Boolean,
        policy: ChannelReactionPolicy?,
        postKinds: List<String>,
    ): Boolean = mine || canAdd(emoji, policy, postKinds)

    /**
     * Initial state of the selection sheet: returns (selected, offered).
     * With no [allowed] list, [set] is selected and nothing more is offered;
     * otherwise [allowed] is selected and the offered list holds the allowed
     * emojis that are not in [set], without duplicates.
     */
    fun initialChoice(
        set: List<String>,
        allowed: List<String>,
    ): Pair<Set<String>, List<String>> {
        // An empty allowed list returns straight out of the function from inside ifEmpty, so [set]
        // becomes the selection and nothing is offered. The selected set is not normalized, so ❤️
        // and ❤ can both be in it.
        val base = allowed.ifEmpty { return set.toSet() to emptyList() }
        val postN = set.distinctBy { norm(it) }.map(::norm).toSet()
        val select = base.filter { norm(it) !in postN }.distinctBy { norm(it) }
        return base.toSet() to select
    }


    /** Value shown in the settings row for a chat's reactions. */
    sealed interface RowValue {
        /** Reactions turned off. */
        data object Off : RowValue
        /** Specific list of [n] distinct emojis. */
        data class Count(val n: Int) : RowValue
        /** Any emoji is allowed. */
        data object All : RowValue
    }

    /** The settings row value, derived from the chat's reaction settings. */
    fun rowValue(chat: Chat): RowValue = when {
        !chat.reactionsEnabled -> RowValue.Off
        else -> {
            val allowed = chat.allowedReactions
            // A null or empty list reads as All, and Count counts emojis by canonical form.
            if (allowed.isNullOrEmpty()) RowValue.All
            else RowValue.Count(allowed.distinctBy(::norm).size)
        }
    }

    /**
     * What is sent from the sheet: the emojis of [set] and [extra] that were
     * chosen, without duplicates of equivalent emojis (❤️/❤).
     * Returns null when every emoji of a non-empty [set] is chosen.
     */
    fun allowedToSend(set: List<String>, extra: List<String>, chosen: Set<String>): List<String>? {
        val chosenNorm = chosen.map(::norm).toSet()
        // When every emoji of [set] is chosen, null is returned and chosen [extra] emojis are
        // ignored. An empty [set] never yields null, only a list, which may be empty.
        if (set.isNotEmpty() && set.all { norm(it) in chosenNorm }) return null
        return (set + extra)
            .filter { norm(it) in chosenNorm }
            .distinctBy(::norm)
    }
}

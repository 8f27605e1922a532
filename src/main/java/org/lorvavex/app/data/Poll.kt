/*
 * Serializable poll whose total, voted flag and option shares are recomputed from its options on
 * each access.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Poll(
    val multiple: Boolean = false,
    val anonymous: Boolean = true,
    val closed: Boolean = false,
    val options: List<PollOption> = emptyList()
) {
    val total: Int get() = options.sumOf { it.count }
    val didVote: Boolean get() = options.any { it.mine }
    /**
     * Fraction of all counts, e.g. 3 of 12 gives 0.25; returns 0 when total is 0, avoiding
     * division by zero.
     */
    fun share(option: PollOption): Float =
        if (total == 0) 0f else option.count.toFloat() / total
}

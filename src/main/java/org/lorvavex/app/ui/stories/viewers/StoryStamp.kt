/*
 * Sealed set of cases tagging a story timestamp, where every case except Unknown keeps its zoned
 * moment.
 */
package org.lorvavex.app.ui.stories.viewers

import java.time.ZonedDateTime

sealed interface StoryStamp {
    /**
     * The only case without a moment.
     */
    data object Unknown : StoryStamp
    data class Today(val moment: ZonedDateTime) : StoryStamp
    data class Yesterday(val moment: ZonedDateTime) : StoryStamp
    data class ThisYear(val moment: ZonedDateTime) : StoryStamp
    data class Earlier(val moment: ZonedDateTime) : StoryStamp
}

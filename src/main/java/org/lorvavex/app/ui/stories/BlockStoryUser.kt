/*
 * Blocks a story group's author through the API; on success it plays a success haptic, shows a
 * blocked notice and closes the viewer, and on failure it puts an explained message into the
 * caller's notice.
 */
package org.lorvavex.app.ui.stories

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StoryGroup
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

internal suspend fun blockStoryUser(
    container: AppContainer,
    group: StoryGroup,
    feedback: HapticFeedback,
    context: Context,
    onClose: () -> Unit,
    notice: MutableState<String>
) {
    runCatching { container.api.block(group.user.id) }
        .onSuccess {
            FalconHaptics.success(feedback)
            Notices.show(context.getString(R.string.profile_blocked))
            // onClose runs only after the notice is posted, and never on failure.
            onClose()
        }
        .onFailure { notice.value = it.explain(context, R.string.profile_block_failed) }
}

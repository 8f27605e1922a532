/*
 * Renders one channel post per lazy-list slot. The lazy list calls invoke with an index. invoke
 * decides from the change flags whether to recompose. If it does, it takes the Message at that
 * index and runs PostRow. PostRow reads the voice and highlight states, then builds a
 * ChannelPostCard with remembered callback objects and a FalconMenu for that post. The
 * MutableState holders are shared by every row, and the callback classes receive them.
 */
package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function4
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message
import org.lorvavex.app.ui.chat.ChannelPostCard
import org.lorvavex.app.ui.common.FalconMenu

/**
 * One instance serves every row. Because the viewing, playing, opening, menu and report states are
 * single shared holders, any row that compares them with its post id sees the same value as the
 * others.
 */
class ChannelPreviewPostItem(
    private val items: List<Any?>,
    private val channelProtect: Boolean,
    private val app: AppContainer,
    private val context: Context,
    private val highlightedPost: MutableState<Any?>,
    private val voicePlaying: State<String?>,
    private val voiceProgress: State<Float>,
    private val voiceSpeed: State<Float>,
    private val viewing: MutableState<Any?>,
    private val viewingAt: MutableState<Any?>,
    private val viewingGuard: MutableState<Any?>,
    private val playing: MutableState<Any?>,
    private val playingGuard: MutableState<Any?>,
    private val opening: MutableState<Any?>,
    private val openingGuard: MutableState<Any?>,
    private val postMenu: MutableState<Any?>,
    private val reportPost: MutableState<Any?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    // A composable lambda runs as a function of (post, composer, change flags).
    private val postRow: @Composable (Message) -> Unit = { post -> PostRow(post) }

    /**
     * Follows the Compose calling shape of scope, index, composer and change flags. This lets it
     * be passed directly as the content of a lazy items block.
     */
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        // Bits 2 and 4 record whether the item scope is known unchanged (2) or changed (4). They
        // are filled in only when the caller left them unset.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$changed` or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        // Bits 16 and 32 do the same for index: 16 means unchanged and 32 means changed.
        if ((`$changed` and 48) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 32 else 16
        }
        // The body is skipped only when the masked flags equal 146, that is 128+16+2 with bit 1
        // clear. For example, a caller passing 0 whose scope and index are unchanged gives dirty
        // 18, and 18 and 147 is 18, not 146, so the row still runs.
        if (`$composer`.shouldExecute((`$dirty` and 147) != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018, `$dirty`, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Every entry at this index must be a Message, or the cast throws.
            val post = items[index] as Message
            // The fixed-key replace group must be closed by endReplaceGroup below, even though
            // PostRow emits its own content inside it.
            `$composer`.startReplaceGroup(280076368)
            sourceInformation(`$composer`, "CN(post)*410@19855L3853:ChannelPreviewScreen.kt#fwzujc")
            @Suppress("UNCHECKED_CAST")
            (postRow as (Message, Composer, Int) -> Unit)(post, `$composer`, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }

    @Composable
    private fun PostRow(post: Message) {
        Box(modifier = Modifier) {
            val active = highlightedPost.value == post.id
            val locked = postProtected(channelProtect, post)
            // Reading these state values here subscribes this row to them, so a change in voice
            // playback recomposes the card.
            val playingVoiceKey = voicePlaying.value
            val voiceProgressValue = voiceProgress.value
            val voiceSpeedValue = voiceSpeed.value
            ChannelPostCard(
                post,
                null,
                false,
                false,
                active,
                false,
                playingVoiceKey,
                voiceProgressValue,
                voiceSpeedValue,
                remember(channelProtect, post) {
                    // Keyed on channelProtect and post, so the same callback object is reused
                    // until either one changes.
                    ChannelPostViewingLambda(
                        post,
                        viewing,
                        viewingAt,
                        channelProtect,
                        viewingGuard
                    )
                },
                remember(
                    channelProtect,
                    post
                ) { ChannelPostPlayingLambda(post, playing, channelProtect, playingGuard) },
                remember(channelProtect, post) {
                    ChannelPostOpeningLambda(
                        post,
                        opening,
                        channelProtect,
                        openingGuard
                    )
                },
                remember(app) { ChannelPostAppLambda(app) },
                remember(app) { ChannelPostAppOpenLambda(app) },
                remember(context) { ChannelPostContextLambda(context) },
                remember { ChannelPostNoopLambda },
                remember { ChannelPostNoopItemLambda },
                remember(post) { ChannelPostMenuLambda(post, postMenu) },
                remember { {} },
                replyTo = null,
                channelView = true,
                contentProtected = locked
            )
            // Only the row whose post id matches postMenu expands its menu. The dismiss callback
            // has no key, so it is created once per row.
            FalconMenu(
                expanded = postMenu.value == post.id,
                onDismiss = remember { ChannelPostMenuDismissLambda(postMenu) },
                content = ChannelPostMenuContent(
                    post,
                    context,
                    channelProtect,
                    postMenu,
                    reportPost
                )
            )
        }
    }
}

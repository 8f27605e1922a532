package org.lorvavex.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Message
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.joinPublicChannel
import org.lorvavex.app.data.publicPosts
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.ui.common.Notices

private fun readCard(state: MutableState<PreviewCard>): PreviewCard = state.value

private fun readMessages(state: MutableState<List<Message>>): List<Message> = state.value

private fun readHasMore(state: MutableState<Boolean>): Boolean = state.value

private fun writeHasMore(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPosts(state: MutableState<PreviewPosts>): PreviewPosts = state.value

private fun readIndex(state: MutableState<Int>): Int = state.value

private fun writeIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readLoadingEarlier(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingEarlier(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readJoining(state: MutableState<Boolean>): Boolean = state.value

private fun writeJoining(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSending(state: MutableState<Boolean>): Boolean = state.value

private fun writeSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSheet(state: MutableState<Boolean>): Boolean = state.value

private fun writeSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMenu(state: MutableState<Boolean>): Boolean = state.value

private fun writeMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSelected(state: MutableState<Message?>): Message? = state.value

internal fun readChatId(state: MutableState<String?>): String? = state.value

private fun readMedia(state: MutableState<List<org.lorvavex.app.data.MediaItem>>): List<org.lorvavex.app.data.MediaItem> = state.value

private fun readMediaIndex(state: MutableState<Int>): Int = state.value

internal fun writeMediaIndex(state: MutableState<Int>, value: Int) { state.value = value }

private fun readMediaItem(state: MutableState<org.lorvavex.app.data.MediaItem>): org.lorvavex.app.data.MediaItem = state.value

private fun readPreviewMedia(state: MutableState<org.lorvavex.app.data.MediaItem?>): org.lorvavex.app.data.MediaItem? = state.value

private fun readPage(state: MutableState<Int>): Int = state.value

private fun writePage(state: MutableState<Int>, value: Int) { state.value = value }

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Önizlemede gönderinin korumalı olup olmadığı. */
internal fun postProtected(inChannel: Boolean, message: Message): Boolean =
    org.lorvavex.app.data.ContentProtection.previewProtected(inChannel, message)
/** Kanal modunda her zaman kanal; aksi halde yalnız gönderinin kendisi korumalıysa. */
internal fun previewProtection(inChannel: Boolean, message: Message): org.lorvavex.app.data.ProtectedIn? =
    when {
        // Channel mode takes precedence over the post's own flag, so a protected post inside a
        // channel still reports Channel.
        inChannel -> org.lorvavex.app.data.ProtectedIn.Channel
        message.protectContent -> org.lorvavex.app.data.ProtectedIn.Message
        else -> null
    }

private fun readGuard(state: MutableState<org.lorvavex.app.data.ViewerGuard>): org.lorvavex.app.data.ViewerGuard = state.value

private fun readProtectionFirst(state: MutableState<org.lorvavex.app.data.ProtectedIn?>): org.lorvavex.app.data.ProtectedIn? = state.value

private fun readProtectionSecond(state: MutableState<org.lorvavex.app.data.ProtectedIn?>): org.lorvavex.app.data.ProtectedIn? = state.value

internal fun readQuery(state: MutableState<String>): String = state.value

/** Daha eski gönderileri yükler (60 tavan). */
internal fun loadEarlier(
    scope: CoroutineScope,
    posts: MutableState<List<Message>>,
    loadingEarlier: MutableState<Boolean>,
    container: AppContainer,
    chatId: String,
    hasMore: MutableState<Boolean>,
) {
    // The oldest loaded post is the paging cursor. With an empty list there is nothing to page
    // back from, so nothing is requested.
    val first = readMessages(posts).firstOrNull() ?: return
    // At most one earlier-page request runs at a time, and paging stops once 60 posts are held.
    // For example, with 60 loaded a further call does nothing.
    if (readLoadingEarlier(loadingEarlier) || readMessages(posts).size >= 60) return
    writeLoadingEarlier(loadingEarlier, true)
    scope.launch {
        // The cursor is read before launch, so the request pages back from the post that was
        // oldest when the call was made.
        runCatching { container.api.publicPosts(chatId, first.id) }
            .onSuccess { older ->
                val seen = readMessages(posts).map { it.id }.toHashSet()
                // Older posts go in front of the current list. Any id already present is dropped,
                // so overlapping pages never show a post twice.
                setPosts(posts, older.posts.filterNot { it.id in seen } + readMessages(posts))
                // More is offered only if the server reports more and the list is still under 60.
                // For example, 45 plus 20 older gives 65, so hasMore becomes false.
                writeHasMore(hasMore, older.hasMore && readMessages(posts).size < 60)
            }
        // The flag is cleared after both success and a caught failure. A failure leaves the posts
        // unchanged.
        writeLoadingEarlier(loadingEarlier, false)
    }
}

/** Kanala abone olur; başarıda sohbete geçer. */
private fun subscribe(
    card: PublicChannelCard?,
    onChat: (String) -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    container: AppContainer,
    haptics: HapticFeedback,
    context: Context,
) {
    card ?: return
    // This blocks a second join while one is in flight.
    if (readJoining(busy)) return
    // Zaten üye: var olan sohbete git.
    if (card.alreadyMember) { onChat(card.id); return }
    // Members return above without setting the flag, so only a real join marks the state busy.
    writeJoining(busy, true)
    scope.launch {
        runCatching { container.api.joinPublicChannel(card.id) }
            .onSuccess { joined ->
                FalconHaptics.success(haptics)
                Notices.show(context.getString(R.string.chprev_subscribed))
                // A blank chat id from the server falls back to the card id.
                onChat(joined.chatId.ifBlank { card.id })
            }
            .onFailure { Notices.show(it.channelText(context, R.string.srv_channel_subscribe_failed)) }
        // The flag is reset even when joining fails, so the user can retry.
        writeJoining(busy, false)
    }
}

private fun shareAndClose(context: Context, card: PublicChannelCard, sending: MutableState<Boolean>) {
    // The sending state is cleared before the share sheet opens.
    writeSending(sending, false)
    // A missing name is shared as an empty string.
    shareChannelLink(context, card.name ?: "", card.url)
}

/** Kanal bağlantısını paylaşır. */
private fun shareChannel(context: Context, card: PublicChannelCard) {
    shareChannelLink(context, card.name ?: "", card.url)
}

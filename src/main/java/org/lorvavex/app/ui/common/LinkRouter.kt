/*
 * Routes link strings to in-app surfaces and turns queued public-name and post links into
 * navigation. LinkRouter.open tries parsers in a fixed order and stops at the first match.
 * PublicNameEffect watches the pending flows of PublicNameLinks and PostLinks and consumes an
 * entry only once ready is true. It then hands that entry to resolveName in a coroutine.
 * resolveName refreshes ChannelsFeature and then either opens the browser or resolves the name
 * through the API, where a Moved target swaps in a new name and counts a hop.
 */
package org.lorvavex.app.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.NameTarget
import org.lorvavex.app.data.PostLinks
import org.lorvavex.app.data.PublicNameLinks
import org.lorvavex.app.data.StickerLinks
import org.lorvavex.app.data.UserLink
import org.lorvavex.app.data.UserLinks
import org.lorvavex.app.data.publicChannelUrl
import org.lorvavex.app.data.resolvePublicName
import org.lorvavex.app.ui.chat.ChatJump

/**
 * Resolves a raw **link string** to the right in-app surface.
 *
 * Resolution order: sticker link → channel post → public name → [fallback].
 * The channel-post and public-name lookups only run while
 * [org.lorvavex.app.data.ChannelsFeature] is on.
 */
object LinkRouter {
    /**
     * Every matching branch returns at once. So a url that yields a sticker slug never reaches the
     * post parser, and fallback runs only when nothing matched or names1 was off.
     */
    fun open(url: String, fallback: (String) -> Unit) {
        StickerLinks.slug(url)?.let { StickerLinks.open(it); return }
        if (ChannelsFeature.names1.value) PostLinks.parse(url)?.let { PostLinks.open(it); return }
        if (ChannelsFeature.names1.value) UserLinks.publicName(url)?.let { PublicNameLinks.open(it); return }
        fallback(url)
    }
}

/** Resolves pending public-name and post links into in-app navigation once ready.
 *  With the names1 flag off, opens the link in the system browser instead. */
@Composable
fun PublicNameEffect(
    app: AppContainer,
    ready: Boolean,
    onOpenChat: (String) -> Unit,
    onOpenPreview: (String) -> Unit,
) {
    val context = LocalContext.current
    val pending by PublicNameLinks.pending.collectAsState()
    val pendingPost by PostLinks.pending.collectAsState()
    // Coroutines launched later call the latest callbacks, not the ones captured when the effect
    // started.
    val openChat by rememberUpdatedState(onOpenChat)
    val openPreview by rememberUpdatedState(onOpenPreview)
    // Should consume change pending, the key change cancels the effect's own coroutine. Launching
    // resolution in this composition scope keeps it running until PublicNameEffect leaves
    // composition.
    val scope = rememberCoroutineScope()

    // A link that arrives before ready stays queued and is handled when ready flips to true.
    LaunchedEffect(pending, ready) {
        val raw = pending ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        PublicNameLinks.consume(raw)
        scope.launch { resolveName(app, context, raw, null, openChat, openPreview) }
    }
    LaunchedEffect(pendingPost, ready) {
        val link = pendingPost ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        PostLinks.consume(link)
        scope.launch { resolveName(app, context, link.name, link.postId, openChat, openPreview) }
    }
}

private suspend fun resolveName(
    app: AppContainer,
    context: Context,
    name: String,
    postId: String?,
    openChat: (String) -> Unit,
    openPreview: (String) -> Unit,
) {
    // Refresh failures are ignored, so the last known flag value decides the branch below.
    runCatching { ChannelsFeature.refresh(app.api, app.tokens.currentUserId()) }
    if (!ChannelsFeature.names1.value) {
        val url = if (postId != null) PostLinks.url(name, postId)
            else publicChannelUrl(name)
        openInBrowser(context, url)
        return
    }
    var token = name
    // Each Moved target costs a hop. If A moved to B and B moved to C, two hops are spent, the
    // loop ends without resolving C, and the dead-link notice below is shown.
    var hops = 0
    // Follow at most two "moved" redirects before giving up
    while (hops < 2) {
        // Any throwable from the lookup ends resolution with an explained load-error notice.
        val target = try {
            app.api.resolvePublicName(token)
        } catch (e: Throwable) {
            Notices.show(e.explain(context, R.string.error_load))
            return
        }
        when (target) {
            is NameTarget.Channel -> {
                // Members go straight to the chat, with a jump to the post if one was given.
                // Others get a preview, with the post recorded for that preview.
                if (target.card.alreadyMember) {
                    if (postId != null) ChatJump.request(target.card.id, postId, true)
                    openChat(target.card.id)
                } else {
                    if (postId != null) PostLinks.previewAt(target.card.id, postId)
                    openPreview(target.card.id)
                }
                return
            }
            is NameTarget.Person -> { UserLinks.open(UserLink(target.username)); return }
            is NameTarget.Bot -> { UserLinks.open(UserLink(target.username)); return }
            is NameTarget.Moved -> { token = target.to; hops++ }
            NameTarget.Missing -> {
                Notices.show(context.getString(R.string.chprev_link_dead))
                return
            }
        }
    }
    Notices.show(context.getString(R.string.chprev_link_dead))
}

private fun openInBrowser(context: Context, url: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity. Any failure,
    // such as ActivityNotFoundException, is swallowed with no notice.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

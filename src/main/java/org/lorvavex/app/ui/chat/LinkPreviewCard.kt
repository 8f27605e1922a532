/*
 * Shows a tappable card for the first link in a chat message's text, plus helpers that turn the
 * nullable preview setting into three separate decisions. The link found in the text is looked up
 * in LinkPreviewStore, and the store's updates flow is collected so that a fetch finishing later
 * recomposes the card with the new preview. A LaunchedEffect starts that fetch. A setting of true
 * allows showing, fetching and network images. False hides the card. Null falls back to the cards
 * setting for showing but never fetches or loads images from the network.
 */
package org.lorvavex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import org.lorvavex.app.FalconApp
import org.lorvavex.app.data.LinkPreviewStore
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.ui.common.LinkRouter

/**
 * Card for the first link in a chat message's text. Renders nothing unless the
 * preview setting (or, when it is unset, the cards setting) allows it and a
 * useful preview is cached. Image network loading follows the preview setting.
 */
@Composable
fun LinkPreviewCard(
    text: String,
    mine: Boolean,
    modifier: Modifier = Modifier,
    touch: BubbleTouch? = null,
) {
    // Remembered per text, so the link is found again only when the text changes; with no link
    // nothing is rendered.
    val url = remember(text) { TextLinks.first(text) } ?: return

    val context = LocalContext.current
    // The container is read only when the application is a FalconApp; any other application, or a
    // thrown exception, gives null and the card renders nothing.
    val container = remember(context) {
        runCatching { (context.applicationContext as? FalconApp)?.container }.getOrNull()
    } ?: return
    val settings = container.linkPreviewSettings

    val fetchAllowed by settings.enabled.collectAsState()
    val cardsAllowed by settings.cards.collectAsState()
    // For example, a null setting with cards true shows the card, while a false setting hides it
    // whatever cards is.
    if (!linkCardShown(fetchAllowed, cardsAllowed)) return

    // Only an explicit true counts here, so a null setting can show cached previews without
    // fetching new ones.
    val online = linkCardAllowed(fetchAllowed)

    // Store updates are observed so a preview that arrives later recomposes the card.
    val cacheTick by LinkPreviewStore.updates.collectAsState()
    val preview = remember(url, cacheTick) { LinkPreviewStore.cached(url) }

    // Fetch the preview once when fetching is allowed and the link hasn't been checked yet.
    LaunchedEffect(url, online) {
        // The checked test stops a link from being fetched again after a recomposition or a
        // restart of this effect, and allowsFetch is a further gate beyond online.
        if (online && !LinkPreviewStore.checked(url) && settings.allowsFetch) {
            LinkPreviewStore.preview(container.api, url)
        }
    }

    // Both a missing preview and one that fails isUseful leave the card unrendered, even after a
    // fetch.
    if (preview == null || !preview.isUseful()) return

    val c = Falcon.colors
    val b = bubbleColors()
    val onBubble = if (mine) b.outgoingText else c.accentLight
    val titleColor = if (mine) b.outgoingText else c.textPrimary
    // On outgoing bubbles every colour comes from the bubble's text colour, with the body at 80%
    // alpha and the background at 12% alpha.
    val bodyColor = if (mine) b.outgoingText.copy(alpha = 0.8f) else c.textSecondary
    val cardBg = if (mine) b.outgoingText.copy(alpha = 0.12f) else c.surfaceHover

    val uriHandler = LocalUriHandler.current
    fun open(raw: String) = openLink(raw, uriHandler)

    // A blank preview URL falls back to the link found in the message text.
    val openUrl = preview.url.takeIf { it.isNotBlank() } ?: url
    // Tapping anywhere on the card opens the link; a thin stripe marks its left edge.
    val cardModifier = modifier
        .widthIn(max = 240.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(cardBg)
        .drawBehind { drawRect(onBubble, size = Size(3.dp.toPx(), size.height)) }
    // When a BubbleTouch is given, the tap goes through bubbleClickable with that touch; otherwise
    // a plain clickable with the Button role is used.
    val interactiveModifier = if (touch != null) {
        cardModifier.bubbleClickable(touch) { open(openUrl) }
    } else {
        cardModifier.clickable(role = Role.Button) { open(openUrl) }
    }

    // The 11dp start padding keeps the text clear of the 3dp stripe drawn at the left edge.
    Column(
        modifier = interactiveModifier
            .padding(start = 11.dp, top = 6.dp, end = 8.dp, bottom = 6.dp)
            .testTag("link.preview.open"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each text field is shown only when it is non-null and not blank, capped at 1, 2 and 3
        // lines.
        preview.siteName?.takeIf { it.isNotBlank() }?.let {
            Text(
                it, color = onBubble, overflow = TextOverflow.Ellipsis, maxLines = 1,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        preview.title?.takeIf { it.isNotBlank() }?.let {
            Text(
                it, color = titleColor, overflow = TextOverflow.Ellipsis, maxLines = 2,
                style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        preview.description?.takeIf { it.isNotBlank() }?.let {
            Text(
                it, color = bodyColor, overflow = TextOverflow.Ellipsis, maxLines = 3,
                style = TextStyle(fontSize = 13.sp),
            )
        }
        preview.image?.takeIf { it.isNotBlank() }?.let { img ->
            val imgPolicy = linkImageNetwork(fetchAllowed)
            // The request is rebuilt only when the image, its cache policy or the context changes.
            val request = remember(img, imgPolicy, context) {
                ImageRequest.Builder(context)
                    .data(img)
                    .networkCachePolicy(imgPolicy)
                    .build()
            }
            AsyncImage(
                model = request,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                    .height(130.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(cardBg),
            )
        }
    }
}

/**
 * The handler's exceptions are swallowed by runCatching, so a failing tap does nothing.
 */
private fun openLink(raw: String, handler: UriHandler) {
    // Routed through LinkRouter; failures of the URI handler are ignored.
    LinkRouter.open(raw) { runCatching { handler.openUri(it) } }
}

internal fun linkCardAllowed(setting: Boolean?): Boolean = setting == true

internal fun linkCardShown(setting: Boolean?, cards: Boolean): Boolean =
    setting ?: cards

/**
 * With network caching disabled, Coil may still serve an image it already holds in cache but does
 * not download a new one, so a null or false setting never fetches images.
 */
internal fun linkImageNetwork(setting: Boolean?): CachePolicy =
    if (linkCardAllowed(setting)) CachePolicy.ENABLED else CachePolicy.DISABLED

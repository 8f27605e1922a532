package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Arrangement
import org.lorvavex.app.data.MiniAppPreview
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.MiniAppRef
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.net.URI
import java.util.Locale

import org.lorvavex.app.R
import org.lorvavex.app.data.AppConfig
import org.lorvavex.app.design.Falcon
import org.lorvavex.app.design.FalconHaptics
import org.lorvavex.app.design.rememberHaptics
import org.lorvavex.app.ui.common.pressAlpha

/**
 * Resolves a stored mini-app image path to an absolute URL, or null if
 * it must not be loaded.
 *
 * Only paths under `/mini-app-media/` or `/uploads/miniapps/` are
 * accepted; anything else is rejected. The path must be a bare
 * same-host path with no traversal.
 */
internal fun miniAppImageUrl(raw: String?): String? {
    // Null, empty or whitespace-only input resolves to null before any parsing.
    val input = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // A leading slash means the input is already a same-host path and is used as is; a relative
    // path without one yields a URI path that fails the prefix check.
    val path = if (input.startsWith("/")) {
        input
    } else {
        // Only the path of an absolute URL is usable; the host is ignored
        // and substituted with our own server below, so a crafted image
        // can never direct the request elsewhere.
        runCatching { URI(input).rawPath }.getOrNull() ?: return null
    }
    // Both prefixes end in a slash, so a sibling such as "/mini-app-media-old/a.png" does not
    // match.
    if (!path.startsWith("/mini-app-media/") && !path.startsWith("/uploads/miniapps/")) {
        return null
    }
    // Checked after the prefix test, so "/uploads/miniapps/../x" passes the prefix but is still
    // rejected here.
    if (path.contains("..")) return null
    // The path always starts with "/", so trimming the server URL's trailing slash avoids a
    // doubled slash between the two.
    return "${AppConfig.serverUrl.trimEnd('/')}$path"
}

/**
 * App-icon style avatar. The gradient + initial is the always-present
 * fallback so a missing, corrupt, or blocked image never leaves a gap;
 * the image draws on top once it loads.
 */
@Composable
internal fun MiniAppIcon(
    name: String,
    icon: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val c = Falcon.colors
    // Keyed on icon, so the URL is resolved again only when the icon string changes.
    val url = remember(icon) { miniAppImageUrl(icon) }
    // Corners are 24% of the size, e.g. about 11.5dp for a 48.dp icon.
    val shape = RoundedCornerShape(size * 0.24f)

    Box(
        modifier
            .size(size)
            .clip(shape)
            .background(c.accentGradient),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the image so the image covers it; Locale.ROOT keeps the uppercasing
        // independent of the device locale. A blank name gives an empty initial and leaves only
        // the gradient.
        Text(
            name.trim().take(1).uppercase(Locale.ROOT),
            color = c.onAccent,
            style = TextStyle(
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(size)
                    .clip(shape),
            )
        }
    }
}

/**
 * The gold check that marks a store-verified owner, announced to
 * assistive tech with the verified label.
 */
@Composable
internal fun MiniAppVerifiedMark(size: Dp = 14.dp) {
    val c = Falcon.colors
    Icon(
        imageVector = Icons.Filled.Verified,
        contentDescription = stringResource(R.string.miniapp_verified),
        tint = c.chatsGoldText,
        modifier = Modifier
            .size(size)
            .testTag("miniapp.verified"),
    )
}

/**
 * Mini-app name plus the verified check. The name is the flexible part
 * that yields width and ellipsizes; the check is a fixed sibling beside
 * it.
 */
@Composable
internal fun MiniAppTitle(
    name: String,
    verified: Boolean,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // With fill = false the name takes only the width it needs, so the check sits right after
        // it and the name ellipsizes only when space runs out.
        Text(
            name,
            color = color,
            style = style,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        if (verified) {
            Spacer(Modifier.width(4.dp))
            MiniAppVerifiedMark()
        }
    }
}

/**
 * Full-width call to action: an accent capsule, or a gold outline when
 * [outlined]. The button is a fixed height and the label stays on one
 * line, ellipsized if it doesn't fit. While [busy] it shows a spinner
 * and ignores clicks.
 */
@Composable
internal fun MiniAppCapsule(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    outlined: Boolean = false,
    testTag: String? = null,
) {
    val c = Falcon.colors
    val haptics = rememberHaptics()
    val source = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(CircleShape)
            .then(
                if (outlined) {
                    // The outline replaces the gradient, so an outlined capsule has no fill.
                    Modifier.border(1.dp, c.chatsGold.copy(alpha = 0.6f), CircleShape)
                } else {
                    Modifier.background(c.accentGradient)
                },
            )
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = !busy,
                role = Role.Button,
            ) {
                // While busy the click is disabled, so neither the haptic nor onClick runs.
                FalconHaptics.tap(haptics)
                onClick()
            }
            .pressAlpha(source)
            .semantics { contentDescription = title }
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = if (outlined) c.chatsGoldText else c.onAccent,
            )
        } else {
            Text(
                title,
                color = if (outlined) c.chatsGoldText else c.onAccent,
                style = TextStyle(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }
}

/** The launch hint for this card: what opens it and how the host labels it while it loads. */
internal fun MiniAppCard.ref(): MiniAppRef = MiniAppRef(id, shortName, name, domain, verified)

/** The app's screenshots in one scrolling row, each at its own aspect ratio. */
@Composable
internal fun MiniAppPreviewStrip(previews: List<MiniAppPreview>, modifier: Modifier = Modifier) {
    if (previews.isEmpty()) return
    Row(
        modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .testTag("miniapp.previews"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        previews.forEach { preview ->
            val ratio = if (preview.width > 0 && preview.height > 0) preview.width.toFloat() / preview.height else 0.5f
            AsyncImage(
                model = miniAppImageUrl(preview.url),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .height(220.dp)
                    .aspectRatio(ratio)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Falcon.colors.surfaceSecondary),
            )
        }
    }
}

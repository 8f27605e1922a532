/*
 * Finds the first Mini App link in a message's text and shows a compact card for it.
 * findMiniAppLink first does a cheap substring check, then scans the regex matches, turns each
 * into a URL with a scheme, and returns the first one that UserLinks.parse marks as a Mini App
 * link. MiniAppLinkCard shows nothing until the BotsSupport miniapps flag is true and
 * MiniAppLinkCards.load has returned card data for the link. Its Open button sends the card's id
 * and the link's startApp value to app.miniApps.open.
 */
package org.lorvavex.app.ui.miniapp

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.MiniAppCard
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.UserLink
import org.lorvavex.app.data.UserLinks
import org.lorvavex.app.design.Falcon

// Compact card for a Falcon Mini App link (lorvavex.org/bot/…). Loads its
// [org.lorvavex.app.data.MiniAppCard] and renders icon + name + verification + an "Open"
// button that launches the Mini App.

private val MINI_LINK = Regex(
    """(?:https?://)?(?:www\.)?falconblack\.org/bot/[^\s]+""",
    RegexOption.IGNORE_CASE,
)

/**
 * The first Falcon Mini App link in [text], or null. Only links that [UserLinks] parses as
 * Mini App links count; other links are skipped.
 */
fun findMiniAppLink(text: String?): UserLink? {
    // Null text, or text without this substring, returns null before the regex runs.
    if (text == null || !text.contains("lorvavex.org/bot/", ignoreCase = true)) return null
    for (match in MINI_LINK.findAll(text)) {
        // The regex match runs up to whitespace, so trailing punctuation from the sentence is
        // stripped: "lorvavex.org/bot/abc)." becomes "lorvavex.org/bot/abc".
        val raw = match.value.trimEnd('.', ',', ')', '!', '?', ';', ':')
        val candidate = if (raw.startsWith("http", ignoreCase = true)) raw else "https://$raw"
        // A match that fails to parse is skipped, and the search goes on to the next match.
        val link = UserLinks.parse(candidate) ?: continue
        // Parsed links that are not Mini App links are skipped too, so the first qualifying link
        // in text order wins.
        if (link.miniApp) return link
    }
    // Reached when the text has no match or no match parses as a Mini App link.
    return null
}

/**
 * Emits nothing until Mini Apps are enabled and the card has loaded, so a failed load leaves no
 * empty placeholder.
 */
@Composable
fun MiniAppLinkCard(app: AppContainer, link: UserLink, mine: Boolean) {
    // Collected as state, so the card appears or disappears as soon as the flag changes.
    val miniapps by BotsSupport.miniapps.collectAsState()
    if (!miniapps) return
    // Keyed on link, so a new link starts from null instead of showing the previous link's card.
    var card by remember(link) { mutableStateOf<MiniAppCard?>(null) }
    // The load restarts whenever link changes. A null result keeps the card hidden.
    LaunchedEffect(link) {
        card = MiniAppLinkCards.load(app.api, link)
    }
    // Returns early while the load is running or after it returned null.
    val c = card ?: return
    val scheme = Falcon.colors
    // When mine is true the card is aligned to the end of the row, otherwise to the start.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The width is the screen width minus 64dp, capped at 300dp: a 360dp screen gives 296dp,
        // and a 411dp screen gives 300dp.
        Column(
            modifier = Modifier
                .width(minOf(LocalConfiguration.current.screenWidthDp.dp - 64.dp, 300.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(scheme.chatBarSurface)
                .border(1.dp, scheme.chatBarFieldBorder, RoundedCornerShape(16.dp))
                .padding(12.dp)
                .testTag("miniapp.linkcard"),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MiniAppIcon(name = c.name, icon = c.icon, size = 44.dp)
                // weight(1f) gives the text column the width left after the 44dp icon and the 10dp
                // gap.
                Column(modifier = Modifier.weight(1f)) {
                    MiniAppTitle(
                        name = c.name, verified = c.verified,
                        style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                        color = scheme.chatsText,
                    )
                    // Puts the bot username and the domain into one line, cut off with an ellipsis
                    // when it is too long.
                    Text(
                        stringResource(R.string.miniapp_card_line, c.bot.username, c.domain),
                        color = scheme.chatsTextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = TextStyle(fontSize = 12.sp),
                    )
                }
            }
            // startParam comes from the parsed link, not from the loaded card, so each link can
            // open the same app with its own start parameter.
            MiniAppCapsule(
                title = stringResource(R.string.miniapp_link_card_open),
                onClick = {
                    app.miniApps.open(
                        MiniAppLaunchRequest(
                            source = "link",
                            appId = c.id,
                            startParam = link.startApp,
                            hint = c.ref(),
                        ),
                    )
                },
                testTag = "miniapp.linkcard.open",
            )
        }
    }
}

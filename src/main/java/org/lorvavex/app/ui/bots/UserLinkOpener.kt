/*
 * Turns a captured user link into a destination and then opens it. resolveUserLink tries a few
 * lookups in a fixed order and returns a UserLinkTarget: a Mini App when that feature is on, then
 * a bot profile, then a person with exactly that name, then a public channel. UserLinkEffect
 * watches UserLinks.pending and waits until the screen is ready. It then takes the link, resolves
 * it in a coroutine and passes the result to a callback or shows a notice. Feature flags are
 * refreshed just before they are read, and a failed refresh is ignored, so the last known value
 * decides.
 */
package org.lorvavex.app.ui.bots

import android.content.Context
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
import org.lorvavex.app.data.BotAddLink
import org.lorvavex.app.data.BotStartLinks
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.data.ChannelsFeature
import org.lorvavex.app.data.MiniAppLaunchRequest
import org.lorvavex.app.data.NameTarget
import org.lorvavex.app.data.NotHuman
import org.lorvavex.app.data.PublicChannelCard
import org.lorvavex.app.data.PublicNameRules
import org.lorvavex.app.data.UserLink
import org.lorvavex.app.data.UserLinks
import org.lorvavex.app.data.botProfile
import org.lorvavex.app.data.resolvePublicName
import org.lorvavex.app.ui.common.Notices
import org.lorvavex.app.ui.common.explain

/// What a tapped link resolves to.
sealed interface UserLinkTarget {
    /// Open the chat with this id.
    data class Chat(val chatId: String) : UserLinkTarget

    /// A person found by name: open their profile.
    data class Profile(val userId: String) : UserLinkTarget

    /// Send this bot to the add-to-group flow.
    data class AddToChat(val botId: String, val link: BotAddLink) : UserLinkTarget

    /// A Mini App link, opened inside the app.
    data class MiniApp(val link: UserLink) : UserLinkTarget

    /// The username belongs to a public channel or group. Open the live
    /// card, under its current name even when it moved since the link went out.
    data class PublicChannel(val card: PublicChannelCard) : UserLinkTarget

    /// Nothing left that could be ours.
    data object Dead : UserLinkTarget
    /**
     * Holds text that is already explained for the user and is shown as a notice as is.
     */
    data class Failed(val text: String) : UserLinkTarget
}

/// Works out where a captured link should take the user.
suspend fun resolveUserLink(app: AppContainer, context: Context, link: UserLink): UserLinkTarget {
    if (link.miniApp) {
        // If the refresh fails or the flag is off, the link falls through and is handled as a bot
        // or name link.
        runCatching { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }
        if (BotsSupport.miniapps.value) return UserLinkTarget.MiniApp(link)
    }
    val profileResult = runCatching { app.api.botProfile(link.username) }
    // Only a null profile means "not a bot"; a thrown lookup stops resolution here, so a network
    // error never leads on to the user search.
    profileResult.exceptionOrNull()?.let {
        return UserLinkTarget.Failed(it.explain(context, R.string.bot_failed))
    }
    val profile = profileResult.getOrNull()
    if (profile == null) {
        // Not a bot: look for a person with exactly this name.
        val found = runCatching { app.api.searchUsers(link.username) }
        // Search results only count on an exact, case-insensitive name match; partial matches are
        // ignored.
        val user = found.getOrNull()?.firstOrNull { it.username.equals(link.username, ignoreCase = true) }
        if (user != null) return UserLinkTarget.Profile(user.id)
        // Reached only when no user matched, so a failed search is reported instead of falling
        // back to channels.
        found.exceptionOrNull()?.let {
            return UserLinkTarget.Failed(it.explain(context, R.string.bot_failed))
        }
        return publicChannelAfterMiss(app, link) ?: UserLinkTarget.Dead
    }
    BotsSupport.remember(profile.id, "bot")
    NotHuman.isNotHuman(profile.id, "bot", profile.bot)
    val addTo = link.addTo
    if (addTo != null) {
        runCatching { BotsSupport.refresh(app.api, app.tokens.currentUserId()) }
        // The add flow needs both the groups flag and an active bot. If the bot cannot join
        // groups, a notice is shown and resolution goes on to open the bot's chat instead.
        if (BotsSupport.groups.value && profile.status == "active") {
            if (profile.canJoinGroups) return UserLinkTarget.AddToChat(profile.id, addTo)
            Notices.show(context.getString(R.string.botg_err_bot_no_groups))
        }
    }
    // A non-blank chatId on the profile is reused. Without one, an inactive bot is Dead and an
    // active one gets its chat id from personalChat.
    val chatId = profile.chatId?.takeIf { it.isNotBlank() } ?: run {
        if (profile.status != "active") return UserLinkTarget.Dead
        val chat = runCatching { app.api.personalChat(profile.id).id }
        chat.exceptionOrNull()?.let {
            return UserLinkTarget.Failed(it.explain(context, R.string.bot_failed))
        }
        chat.getOrThrow()
    }
    val start = link.start
    // An inactive bot whose chat already exists still opens, but its start parameter is dropped.
    if (start != null && profile.status == "active") {
        BotStartLinks.set(chatId, start)
    }
    return UserLinkTarget.Chat(chatId)
}

/// Tries a plain name link as a public channel once nobody holds it.
private suspend fun publicChannelAfterMiss(app: AppContainer, link: UserLink): UserLinkTarget? {
    // Links carrying a Mini App, add or start parameter were meant for a bot, so they never become
    // channel lookups.
    if (link.miniApp || link.addTo != null || link.start != null) return null
    runCatching { ChannelsFeature.refresh(app.api, app.tokens.currentUserId()) }
    if (!ChannelsFeature.names1.value) return null
    val name = PublicNameRules.linkName(link.username) ?: return null
    return resolvePublicChannel(app, name)?.let { UserLinkTarget.PublicChannel(it) }
}

/// Looks up a public channel by name, following a move at most once.
suspend fun resolvePublicChannel(app: AppContainer, name: String): PublicChannelCard? {
    var current = name
    // Allows the original name plus at most one Moved hop. For example, "a" → Moved("b") → Channel
    // returns that card, while "a" → Moved("b") → Moved("c") ends the loop and returns null.
    repeat(2) {
        when (val target = runCatching { app.api.resolvePublicName(current) }.getOrNull()) {
            is NameTarget.Channel -> return target.card
            is NameTarget.Moved -> current = target.to
            else -> return null
        }
    }
    return null
}

@Composable
fun UserLinkEffect(
    app: AppContainer,
    ready: Boolean,
    onOpenChat: (String) -> Unit,
    onOpenProfile: (String) -> Unit,
    onAddToChat: (String, BotAddLink) -> Unit = { _, _ -> },
    onOpenPublicChannel: (PublicChannelCard) -> Unit = {},
) {
    val context = LocalContext.current
    val pending by UserLinks.pending.collectAsState()
    // Lets the running coroutine call the latest callbacks rather than those captured when it
    // started.
    val openChat by rememberUpdatedState(onOpenChat)
    val openProfile by rememberUpdatedState(onOpenProfile)
    val addToChat by rememberUpdatedState(onAddToChat)
    val openPublicChannel by rememberUpdatedState(onOpenPublicChannel)
    val scope = rememberCoroutineScope()

    // Restarts whenever pending or ready changes, and does nothing until there is a link and ready
    // is true.
    LaunchedEffect(pending, ready) {
        val link = pending ?: return@LaunchedEffect
        if (!ready) return@LaunchedEffect
        UserLinks.consume(link)
        // Runs in the remembered scope rather than the effect's own, so a restart of this effect
        // does not cancel a resolution already under way.
        scope.launch {
            when (val target = resolveUserLink(app, context, link)) {
                is UserLinkTarget.Chat -> openChat(target.chatId)
                is UserLinkTarget.AddToChat -> addToChat(target.botId, target.link)
                is UserLinkTarget.Profile -> openProfile(target.userId)
                is UserLinkTarget.MiniApp -> app.miniApps.open(
                    MiniAppLaunchRequest(
                        source = "link",
                        bot = target.link.username,
                        short = target.link.appShort,
                        startParam = target.link.startApp,
                    ),
                    onMissing = {
                        UserLinks.open(target.link.copy(miniApp = false, appShort = null, startApp = null))
                    },
                )
                is UserLinkTarget.PublicChannel -> openPublicChannel(target.card)
                // Shown when no bot, person or channel holds the name, or when an inactive bot has
                // no chat.
                UserLinkTarget.Dead -> Notices.show(context.getString(R.string.bot_link_dead))
                is UserLinkTarget.Failed -> Notices.show(target.text)
            }
        }
    }
}

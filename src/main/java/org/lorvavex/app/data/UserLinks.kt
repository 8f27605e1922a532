package org.lorvavex.app.data

import java.net.URI
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * User/bot links: the `vortex://user/...` scheme and the web form on the app's host
 * are parsed into [UserLink]s, and one pending link is held until it is opened.
 */
object UserLinks {

    private val _pending = MutableStateFlow<UserLink?>(null)

    /** A link waiting to be opened. */
    val pending: StateFlow<UserLink?> = _pending.asStateFlow()

    /** Parses an https/scheme cold-open URL into a [UserLink], or null. */
    fun parse(raw: String?): UserLink? {
        val spec = raw?.trim()?.ifEmpty { null } ?: return null
        val uri = runCatching { URI(spec) }.getOrNull() ?: return null
        val start = botStartParam(uri.rawQuery.queryParam("start"))
        val add = uri.rawQuery.addLink()
        val app = uri.rawQuery.queryParam("app").miniAppShortName()
        val startApp = uri.rawQuery.queryParam("startapp")
        val mapStart = startApp.miniAppStartParam()
        val segments = uri.rawPath.orEmpty().split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .map { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        return when (uri.scheme?.lowercase()) {
            "vortex" -> when (uri.host?.lowercase()) {
                "user" -> (linkUsername(segments.firstOrNull())
                    ?: return null).let { u ->
                    when {
                        app != null -> UserLink(u, miniApp = true, appShort = app,
                            startApp = mapStart)
                        startApp != null -> UserLink(u, miniApp = true, startApp = mapStart)
                        else -> UserLink(u, start = start, addTo = add)
                    }
                }
                else -> null
            }
            "http", "https" -> {
                val host = uri.host?.lowercase()?.removePrefix("") ?: return null
                if (host != "links.example") return null
                // Path forms: a Mini App link under a prefix segment, or a single @-name segment.
                val path = segments.firstOrNull() ?: return null
                when {
                    path == "" -> linkUsername(segments.getOrNull(1))?.let { u ->
                        when {
                            segments.size == 3 && segments[2].miniAppShortName() != null ->
                                UserLink(u, miniApp = true,
                                    appShort = segments[2].miniAppShortName(),
                                    startApp = mapStart)
                            segments.size >= 3 -> UserLink(u, start = start, addTo = add)
                            startApp != null -> UserLink(u, miniApp = true, startApp = mapStart)
                            else -> UserLink(u, start = start, addTo = add)
                        }
                    }
                    path.startsWith("@") && segments.size == 1 ->
                        linkUsername(path)?.let { UserLink(it, start = null) }
                    else -> null
                }
            }
            else -> null
        }
    }

    /** Maps a profile URL on the app's host to its public name, else null. */
    fun publicName(raw: String?): String? {
        val spec = raw?.trim()?.ifEmpty { null } ?: return null
        val url = if ("://" in spec) spec else "https://$spec"
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() != "https" && uri.scheme?.lowercase() != "http") return null
        if (uri.host?.lowercase()?.removePrefix("") != "links.example") return null
        val segments = uri.rawPath.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }
        if (segments.size != 1) return null
        return PublicNameRules.linkName(segments[0])
    }

    private fun String?.addLink(): BotAddLink? {
        val type = when {
            queryParam("startgroup") != null -> "group"
            queryParam("startchannel") != null -> "channel"
            else -> return null
        }
        val (rights, cover) = parseLinkRights(queryParam("admin"), type)
        return BotAddLink(type, if (type == "group") botStartParam(queryParam("startgroup")) else null,
            rights, cover)
    }

    private fun String?.queryParam(name: String): String? = this?.split(*charArrayOf())
        ?.firstNotNullOfOrNull { p ->
            p.substringBefore('=').takeIf { it == name }
                ?.let { runCatching { URLDecoder.decode(p.substringAfter('=', ""), "UTF-8") }
                    .getOrNull() }
        }

    /** Opens [link]; replaces a different pending one (latest wins). */
    fun open(link: UserLink) { _pending.value = link }

    /** Consumes exactly [link]; a newer pending value is not erased. */
    fun consume(link: UserLink) { _pending.compareAndSet(link, null) }

    fun drop() { _pending.value = null }
}

private val MINI_SHORT = Regex("")
private val MINI_START = Regex("")

/** Validated, lower-cased Mini App short name, or null. */
fun String?.miniAppShortName(): String? =
    this?.lowercase()?.takeIf { MINI_SHORT.matches(it) }

/** Validated Mini App start parameter, or null. */
fun String?.miniAppStartParam(): String? =
    this?.takeIf { MINI_START.matches(it) }

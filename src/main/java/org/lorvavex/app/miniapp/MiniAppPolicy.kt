package org.lorvavex.app.miniapp

import java.net.URI

/**
 * Чистая логика политики mini app. Тестируется без WebView: origin считается по URI.
 */
object MiniAppPolicy {

    const val LINK_INTERVAL_MS = 1000L
    const val MAX_DATA_BYTES = 4096
    const val MAX_MESSAGE_BYTES = 65536
    const val MESSAGES_PER_SECOND = 50
    const val SHARE_TEXT_MAX = 1000
    const val TOUCH_WINDOW_MS = 2000L

    /** Origin URL: scheme://host с lowercase, с портом, только http(s), только host (без userinfo). */
    fun originOf(url: String?): String? {
        val uri = runCatching { URI(url?.trim() ?: return null) }.getOrNull() ?: return null
        val scheme = (uri.scheme ?: return null).lowercase()
        if (scheme != "https" && scheme != "http") return null
        // userinfo в URL недопустим в allow-листе.
        if (uri.rawUserInfo != null) return null
        val host = uri.host?.lowercase()?.trimEnd(*charArrayOf())?.takeIf { it.isNotEmpty() } ?: return null
        val port = uri.port
        val defaultPort = if (scheme == "https") 443 else 80
        return if (port == -1 || port == defaultPort) "$scheme://$host" else "$scheme://$host:$port"
    }

    /**
     * Доверенные origin'ы из серверного списка: только записи, уже совпадающие со своим каноническим
     * origin'ом; https всегда, http — только локальный стенд и только при allowLocalHttp. Без дублей.
     */
    fun trustedOrigins(fromServer: List<String>, allowLocalHttp: Boolean): List<String> =
        fromServer.mapNotNull { entry ->
            val canon = originOf(entry)?.takeIf { entry.trim().lowercase().trimEnd(*charArrayOf()) == it }
                ?: return@mapNotNull null
            when {
                canon.startsWith("https://") -> canon
                allowLocalHttp && isLocalStand(canon) -> canon
                else -> null
            }
        }.distinct()

    private fun isLocalStand(origin: String): Boolean {
        val host = origin.removePrefix("http://").substringBefore(':')
        return host == "localhost" || host == ""
    }

    /** true, если origin входит в разрешённую полосу. */
    fun isAllowed(url: String?, origins: Collection<String>): Boolean =
        originOf(url)?.let(origins::contains) ?: false

    sealed interface Navigation {
        data object Allow : Navigation
        data class External(val url: String) : Navigation
        data object Block : Navigation
    }

    /**
     * Решение по навигации: не-mainFrame пропускает about/blob/data и валидные http(s), остальные
     * схемы — BLOCK. mainFrame: только http(s); вне разрешённой полосы — External.
     */
    fun navigation(url: String?, mainFrame: Boolean, origins: Collection<String>): Navigation {
        val raw = url?.trim().orEmpty()
        val scheme = raw.substringBefore(':', "").lowercase()
        if (!mainFrame) {
            return when (scheme) {
                "about", "blob", "data" -> Navigation.Allow
                "https", "http" -> if (originOf(raw) != null) Navigation.Allow else Navigation.Block
                else -> Navigation.Block
            }
        }
        if (scheme != "http" && scheme != "https") return Navigation.Block
        if (originOf(raw) == null) return Navigation.Block
        return if (isAllowed(raw, origins)) Navigation.Allow else Navigation.External(raw)
    }

    /**
     * Host ссылки (lowercase); для не-http(s) — null. Если host не извлечь, возвращается origin.
     */
    fun linkHost(url: String?): String? =
        originOf(url)?.let { runCatching { URI(url!!.trim()).host?.lowercase() }.getOrNull() ?: it }

    private val FALCON_LINKS = listOf(
        Regex("""^https://(www\.)?falconblack\.org/@[A-Za-z0-9_]{3,32}/?(\?start=[A-Za-z0-9_-]{1,64})?$"""),
        Regex("""^https://(www\.)?falconblack\.org/bot/@?[A-Za-z0-9_]{5,32}(/[a-z][a-z0-9_]{2,29})?/?(\?(start|startapp)(=[A-Za-z0-9_-]{0,512})?)?$"""),
        Regex("""^https://(www\.)?falconblack\.org/j/[A-Za-z0-9_-]{4,64}/?$"""),
        Regex("""^vortex://user/[A-Za-z0-9_]{3,32}(\?(start=[A-Za-z0-9_-]{1,64}|app=[a-z][a-z0-9_]{2,29}(&startapp=[A-Za-z0-9_-]{0,512})?|startapp(=[A-Za-z0-9_-]{0,512})?))?$"""),
        Regex("""^vortex://join/[A-Za-z0-9_-]{4,64}$"""),
    )

    /** openLink для Falcon-ссылок: только известные форматы ссылок. */
    fun falconLinkAllowed(url: String?): Boolean = url != null && FALCON_LINKS.any { it.matches(url) }

    /** openLink для внешних ссылок: только http(s) с валидным URL. */
    fun externalLinkAllowed(url: String?): Boolean = originOf(url) != null

    /** true, если URL на app-домене или его поддомене. */
    fun isFalconHost(url: String?): Boolean {
        val host = originOf(url) ?: return false
        val h = host.substringAfter("://").substringBefore(':')
        return h == "lorvavex.org" || h.endsWith(".lorvavex.org")
    }

    fun startParamValid(value: String?): Boolean =
        value != null && Regex("").matches(value)

    /** Ссылка поделиться — бот-формат /bot/bot/app. */
    fun shareLink(botUsername: String, shortName: String, startParam: String?): String {
        val bot = botUsername.removePrefix("@")
        val base = "https://lorvavex.org/bot/$bot/$shortName"
        return if (startParam != null && startParamValid(startParam)) "$base?startapp=$startParam" else base
    }

    /** Нормализованный (trim + lowercase) цвет или null, если формат не подходит. */
    fun color(value: String?): String? {
        val v = value?.trim()?.lowercase() ?: return null
        return if (Regex("").matches(v)) v else null
    }

    /** Байты UTF-8, не chars, лимит — байтовый. */
    fun utf8Size(text: String): Int = text.toByteArray(Charsets.UTF_8).size

    /** Раздельные, стабильные отказы входящего postMessage для аудита (без текста/URL). */
    fun incomingRefusal(
        isMainFrame: Boolean,
        sourceOrigin: String?,
        pageUrl: String?,
        origins: Collection<String>,
        sizeBytes: Int,
    ): String? = when {
        !isMainFrame -> "frame"
        originOf(sourceOrigin) == null || originOf(sourceOrigin) !in origins -> "origin"
        !isAllowed(pageUrl, origins) -> "page"
        sizeBytes > MAX_MESSAGE_BYTES -> "size"
        else -> null
    }

    /** Методы, требующие недавнего касания пользователя. */
    val TOUCH_METHODS = setOf("link.open", "link.openInternal", "popup.show", "share.toChat", "access.requestWrite")

    data class PopupButton(val id: String, val type: String, val text: String)

    /** Результат нормализации popup. */
    data class Popup(val title: String, val message: String, val buttons: List<PopupButton>)
    val POPUP_TYPES = setOf("default", "", "close", "cancel", "destructive")

    /** Валидация popup-полезной нагрузки. `buttons` null или пустой = одна кнопка close; >3 кнопок,
     *  неизвестный type, id/text длиннее 64 или пустой text у default|destructive = null=refuse. */
    fun popup(title: String?, message: String?, buttons: List<PopupButton>?): Popup? {
        val t = title ?: ""
        val m = message ?: return null
        if (t.length > 64 || m.isEmpty() || m.length > 256) return null
        val buttonList = buttons?.takeIf { it.isNotEmpty() } ?: listOf(PopupButton("close", "close", ""))
        if (buttonList.size > 3) return null
        buttonList.forEach { b ->
            if (b.type !in POPUP_TYPES || b.id.length > 64
                || b.text.length > 64) return null
            if ((b.type == "default" || b.type == "destructive") && b.text.isBlank()) return null
        }
        return Popup(t, m, buttonList)
    }

    /** Допустимые сочетания type/style для haptic; неизвестный type — false. */
    fun hapticValid(type: String?, style: String?): Boolean = when (type) {
        "impact" -> style in listOf("light", "medium", "heavy", "rigid", "soft")
        "notification" -> style in listOf("error", "success", "warning")
        "selection" -> true
        else -> false
    }

    /**
     * Стартовый режим: fullscreen/expanded из launchMode, иначе expanded на узком экране, compact — на прочих.
     */
    fun startMode(launchMode: String, screenWidthDp: Int): String =
        when {
            launchMode == "fullscreen" -> "fullscreen"
            launchMode == "expanded" -> "expanded"
            screenWidthDp < 380 -> "expanded"  // тесно под compact
            else -> "compact"
        }
}

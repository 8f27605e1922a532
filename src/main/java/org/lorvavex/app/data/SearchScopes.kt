package org.lorvavex.app.data

import org.lorvavex.app.ui.chats.publicSearchText

// Правила экрана поиска: видимость вкладок, фильтры выдачи и пороги
// серверных запросов.

object SearchScopes {

    /// Предел «Недавних чатов».
    const val RECENT_LIMIT = 10

    /// Сколько мини-приложений видно в свёрнутом срезе.
    const val USED_LIMIT = 5

    /// Дебаунс перед серверным поиском.
    const val DEBOUNCE_MS = 350L

    /// Размер страницы галереи медиа.
    const val MEDIA_PAGE = 30

    /// Ключ сохранённой вкладки поиска.
    const val PREF_KEY = "search.scope"

    /// Типы вложений, которые попадают в плитки медиа.
    val MEDIA_TYPES = setOf("image", "video", "gif")

    /// Видимые вкладки: «Приложения» только при включённых мини-приложениях.
    fun available(miniApps: Boolean): List<SearchScope> =
        SearchScope.entries.filter { it != SearchScope.Apps || miniApps }

    /// Сохранённая вкладка, а если её нет среди доступных — «Чаты».
    fun restore(saved: String?, available: List<SearchScope>): SearchScope =
        available.firstOrNull { it.key == saved } ?: SearchScope.Chats

    /// Серверный поиск — с двух символов.
    fun serverQuery(query: String): String? =
        query.trim().takeIf { it.length >= 2 }

    /// Поиск каналов по публичному имени — с трёх символов.
    fun channelQuery(query: String, names: Boolean): String? {
        // When public-name search is off, channel search is skipped whatever the query.
        if (!names) return null
        // The three-character threshold is measured on the public-name form of the query, yet the
        // trimmed original query is what gets returned.
        val text = publicSearchText(query)
        return query.trim().takeIf { text.length >= 3 }
    }

    /// Запрос для медиа; слишком короткий запрос — пустая строка.
    fun mediaQuery(query: String): String = serverQuery(query) ?: ""

    /// Совпадение по названию чата или по его публичному имени.
    fun matchesChat(title: String, publicName: String?, query: String): Boolean {
        val needle = query.trim().lowercase()
        // A blank query matches every chat.
        if (needle.isEmpty()) return true
        if (title.lowercase().contains(needle)) return true
        // Without a non-blank public name, only the title can match.
        val name = publicName?.takeIf { it.isNotBlank() } ?: return false
        // The public name is compared with the public-name form of the query, not the raw needle.
        // If that form is empty, there is no match.
        val tag = publicSearchText(query).lowercase()
        return tag.isNotEmpty() && name.lowercase().contains(tag)
    }

    /// «Недавние чаты» — только личные диалоги.
    fun recent(chats: List<Chat>): List<Chat> =
        chats.filter { it.type == "personal" }.take(RECENT_LIMIT)

    /// Найденные люди без себя, уже показанных собеседников и повторов.
    fun people(found: List<UserBasic>, shownPeers: Set<String>, myId: String?): List<UserBasic> =
        found.filterNot { it.id == myId || it.id in shownPeers }.distinctBy { it.id }

    /// Бот — по accountKind или по наличию описания бота.
    fun isBot(user: UserBasic): Boolean =
        user.accountKind == "bot" || user.bot != null

    /// Свои каналы, свежие по последней активности вверху.
    fun myChannels(chats: List<Chat>): List<Chat> =
        chats.filter { it.type == "channel" }.sortedByDescending { chat ->
            chat.messages.lastOrNull()?.createdAt ?: chat.createdAt ?: ""
        }

    /// Найденные каналы, в которых пользователь ещё не состоит, без повторов.
    fun foreignChannels(found: List<PublicChannelCard>, mine: Set<String>): List<PublicChannelCard> =
        found.filterNot { it.alreadyMember || it.id in mine }.distinctBy { it.id }

    /// Мини-приложения из действующих basic-грантов, без повторов.
    fun usedApps(grants: List<MiniAppGrant>): List<MiniAppCard> =
        grants.filter { it.basic && !it.blocked && it.app.valid }
            .map { it.app }
            .distinctBy { it.id }

    /// Срез «Вы пользовались»: в свёрнутом виде — первые USED_LIMIT.
    fun <T> usedSlice(all: List<T>, expanded: Boolean): UsedAppsSlice<T> = when {
        // Five or fewer apps are shown whole with both flags false. Seven apps collapsed give the
        // first five with the second flag true. Expanded, they give all seven with the third flag
        // true.
        all.size <= USED_LIMIT -> UsedAppsSlice(all, false, false)
        expanded -> UsedAppsSlice(all, false, true)
        else -> UsedAppsSlice(all.take(USED_LIMIT), true, false)
    }

    /// Совпадение мини-приложения по имени, короткому имени, боту или
    /// домену; @ в начале запроса не учитывается.
    fun matchesApp(card: MiniAppCard, query: String): Boolean {
        // The @ is stripped after trimming, so "@" alone leaves an empty needle and matches every
        // app.
        val needle = query.trim().lowercase().removePrefix("@")
        if (needle.isEmpty()) return true
        return listOf(card.name, card.shortName, card.bot.username, card.bot.name, card.domain)
            .any { it.lowercase().contains(needle) }
    }

    /// Плитки медиа из найденных сообщений. Удалённые и служебные
    /// сообщения, сообщения из неизвестных чатов и защищённое содержимое
    /// плиток не дают.
    fun mediaCells(
        found: List<Message>,
        chatOf: (String) -> Chat?,
        myId: String?,
    ): List<SearchMediaCell> = found.distinctBy { it.id }.flatMap { message ->
        if (message.isDeleted || message.type == "service") return@flatMap emptyList()
        // The protection check needs the chat, so messages from unknown chats yield no tiles.
        val chat = chatOf(message.chatId) ?: return@flatMap emptyList()
        if (ContentProtection.isProtected(message, chat, myId)) return@flatMap emptyList()
        // The index counts all attachments, skipped types included: media [file, image] yields one
        // tile with index 1.
        message.media.mapIndexedNotNull { index, media ->
            if (media.type in MEDIA_TYPES) SearchMediaCell(message.id, message.chatId, index, media) else null
        }
    }

    /// Кадр плитки: для не-видео — url, иначе миниатюра (кроме data:).
    fun mediaStill(item: MediaItem): String? {
        // A blank or data: thumbnail counts as absent.
        val thumb = item.thumbnail?.takeIf { it.isNotBlank() && !it.startsWith("data:") }
        // Video types, and non-video items with a blank url, fall back to the thumbnail, so the
        // result can be null.
        if (!item.type.startsWith("video") && item.url.isNotBlank()) return item.url
        return thumb
    }

    /// Серверный поиск мини-приложений — с двух символов без @.
    fun serverAppQuery(query: String, apps: Boolean): String? {
        if (!apps) return null
        // Trimming again after removing @ turns "@ ab" into "ab".
        val text = query.trim().removePrefix("@").trim()
        return text.takeIf { it.length >= 2 }
    }

    /// Открытое мини-приложение поднимается в начало списка.
    fun bumpUsed(used: List<MiniAppCard>?, opened: MiniAppCard): List<MiniAppCard>? {
        // A null list stays null, and an invalid app leaves the list unchanged.
        if (used == null || !opened.valid) return used
        // The earlier entry with the same id is dropped, so the opened app appears only once.
        return listOf(opened) + used.filter { it.id != opened.id }
    }

    /// Галерея догружается страницами только при пустом запросе.
    fun mediaPaged(query: String, mediaScope: Boolean): Boolean =
        mediaScope && mediaQuery(query).isEmpty()

    /// Догруженная страница добавляется без повторов.
    fun mergeMedia(shown: List<Message>, page: List<Message>): List<Message> =
        (shown + page).distinctBy { it.id }

    /// Как открыть найденного пользователя.
    fun personOpen(user: UserBasic, nestId: String, manage: Boolean, miniapps: Boolean): BotOpen? =
        BotRules.openFor(user.id, user.bot, nestId, manage, miniapps)

    /// Колонки галереи по ширине экрана.
    fun mediaColumns(widthDp: Int): Int = if (widthDp > 411) 4 else 3

}

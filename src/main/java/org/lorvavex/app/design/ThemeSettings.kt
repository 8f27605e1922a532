package org.lorvavex.app.design

data class ThemeSettings(
    // Стандартный фон (используется, если не задано ничего другого).
    val chatBackground: ChatBackground = ChatBackground.Plain,
    val customThemes: List<CustomTheme> = emptyList(),
    // Id общей пользовательской темы. null = без неё.
    val customThemeId: String? = null,
    // Тема категории — теми же "b:<id>" / "c:<id>" (см. ThemeRef). null = без своей темы.
    // «Личные» (ChatKind.Personal) своей темы не имеют.
    val groupsTheme: String? = null,
    val channelsTheme: String? = null,
    // Фото-обои. Пока заданы, перекрывают customBackground и chatBackground в общем виде.
    val photoWallpaper: PhotoWallpaper? = null,
    // Собственный фон; используется, если не заданы общая пользовательская тема и photoWallpaper.
    val customBackground: CustomBackground? = null,
) {
    /**
     * A null id gives null; with duplicate ids the first match wins.
     */
    fun customTheme(id: String?): CustomTheme? = id?.let { needle -> customThemes.firstOrNull { it.id == needle } }

    // Общий вид: пользовательская тема, затем фото, собственный фон и стандартный фон.
    fun getGeneralLook(): ThemeLook = customTheme(customThemeId)?.look
        ?: photoWallpaper?.let { ThemeLook(LookBackground.Photo(it)) }
        ?: customBackground?.let { ThemeLook(LookBackground.Custom(it)) }
        ?: ThemeLook(LookBackground.Builtin(chatBackground))

    // Вид по ссылке "b:<id>" / "c:<id>"; null, если ссылка не разобрана или тема не найдена.
    fun look(raw: String?): ThemeLook? = when (val ref = ThemeRef.parse(raw)) {
        is ThemeRef.Builtin -> ThemeLook(LookBackground.Builtin(ref.theme))
        is ThemeRef.Custom -> customTheme(ref.id)?.look
        // Also covers unknown background ids and malformed refs, such as "c:" with no id.
        null -> null
    }

    // Ссылка на общий вид; null, если он задан фото или собственным фоном, которые ссылкой не выразить.
    fun getGeneralSelection(): String? = when {
        // Reached only when a matching theme exists, so customThemeId is non-null here; an id with
        // no matching theme falls through to the later branches.
        customTheme(customThemeId) != null -> "c:$customThemeId"
        photoWallpaper != null || customBackground != null -> null
        else -> "b:${chatBackground.id}"
    }

    // Ссылка на тему категории чатов; у «Личных» её нет.
    fun categoryRef(kind: ChatKind): String? = when (kind) {
        // Personal has no field here, so it never gets a category ref.
        ChatKind.Personal -> null
        ChatKind.Group -> groupsTheme
        ChatKind.Channel -> channelsTheme
    }

    // Удаляет тему и обнуляет ссылки на неё: общую (customThemeId) и у категорий.
    fun withoutTheme(id: String): ThemeSettings {
        // Category refs store the prefixed form, while customThemeId stores the bare id.
        val token = "c:$id"
        return copy(
            customThemes = customThemes.filter { it.id != id },
            customThemeId = customThemeId.takeIf { it != id },
            groupsTheme = groupsTheme.takeIf { it != token },
            channelsTheme = channelsTheme.takeIf { it != token },
        )
    }
}

package org.lorvavex.app.design

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.lorvavex.app.ui.chat.ChatLook
import org.lorvavex.app.ui.chat.chatTextSizes
import org.lorvavex.app.ui.settings.StartupAppearance

internal val Context.appearanceStore: DataStore<Preferences> by preferencesDataStore("appearance")

/**
 * The spoofed background applies only at night; by day it is dropped as null.
 */
private fun themeInputs(
    s: ThemeSettings,
    spoofed: ChatBackground?,
    night: Boolean,
): ThemeInputs = ThemeInputs(
    s,
    if (night) spoofed else null,
)

/**
 * Range is half-open and may wrap past midnight: from 1320, to 420 covers 22:00–06:59, so minute
 * 30 is night.
 */
fun isNightAt(minuteOfDay: Int, from: Int, to: Int): Boolean {
    // Equal bounds mean an empty window, so never night.
    if (from == to) return false
    return if (from < to) minuteOfDay in from until to
    else minuteOfDay >= from || minuteOfDay < to
}

/**
 * DataStore-backed app look and the reactive stream the theme + chat read.
 *
 * Day/night is resolved here, not in Compose: [effectiveAppearance] / [effectiveChatBackground]
 * already account for the scheduled window. The clock ticks on a coroutine so the flip
 * lands at the minute even when no preference write happens.
 */
class AppPreferences(private val context: Context) {
    /**
     * These strings are the persisted key names, so renaming one loses the value already stored
     * under it.
     */
    internal val themeKey = stringPreferencesKey("appearance")
    internal val languageKey = stringPreferencesKey("language")
    internal val backgroundKey = stringPreferencesKey("chatBackground")
    internal val textSizeKey = floatPreferencesKey("chatTextSize")
    internal val bubbleRadiusKey = intPreferencesKey("bubbleRadius")
    private val nightModeKey = stringPreferencesKey("nightMode")
    private val nightFromKey = intPreferencesKey("nightFrom")
    private val nightToKey = intPreferencesKey("nightTo")
    internal val nightBackgroundKey = stringPreferencesKey("nightChatBackground")
    // Themes and custom wallpapers are stored encoded through [ThemeCodec].
    private val customThemesKey = stringPreferencesKey("customThemes")
    private val customThemeIdKey = stringPreferencesKey("customThemeId")
    private val groups2Key = stringPreferencesKey("groupsTheme")
    private val channelsKey = stringPreferencesKey("channelsTheme")
    private val photoKey = stringPreferencesKey("photoWallpaper")
    private val wallpaperKey = stringPreferencesKey("customBackground")

    init {
        // Reconcile the synchronously-read ChatLookStore before any flow below is built.
        ChatLookStore.prime(context)
    }

    val appearance: Flow<Appearance> =
        context.appearanceStore.data.map { prefs -> Appearance.of(prefs[themeKey]) }

    val language: Flow<Language> =
        context.appearanceStore.data.map { prefs ->
            prefs[languageKey]?.let(Language::of) ?: Language.System
        }
    val chatBackground: Flow<ChatBackground> =
        context.appearanceStore.data.map { ChatBackground.of(it[backgroundKey]) }
    val chatTextSize: Flow<Float> =
        context.appearanceStore.data.map { it[textSizeKey] ?: DEFAULT_TEXT_SIZE }
    val bubbleRadius: Flow<Int> =
        context.appearanceStore.data.map { it[bubbleRadiusKey] ?: DEFAULT_BUBBLE_RADIUS }

    val nightMode: Flow<NightMode> =
        context.appearanceStore.data.map { NightMode.of(it[nightModeKey]) }
    /** Minute-of-day the window starts (defaults 22:00). */
    val nightFrom: Flow<Int> =
        context.appearanceStore.data.map { it[nightFromKey] ?: DEFAULT_NIGHT_FROM }
    /** Minute-of-day the window ends (defaults 07:00). */
    val nightTo: Flow<Int> =
        context.appearanceStore.data.map { it[nightToKey] ?: DEFAULT_NIGHT_TO }
    /**
     * The chat background substituted for the user's own when the window is active.
     * null = no override (keep the day wallpaper at night too).
     */
    val nightBackground: Flow<ChatBackground?> =
        context.appearanceStore.data.map { prefs ->
            prefs[nightBackgroundKey]?.let(ChatBackground::of)
        }

    /** Minute-of-day, advancing on its own so the palette flips without a preference write. */
    private val minuteOfDay: Flow<Int> =
        // Emits at once because combine emits nothing until every source has emitted, so
        // nightActive needs a first minute to start.
        minuteOfDay()

    /** Whether the night override is in effect right now. */
    val nightActive: Flow<Boolean> =
        combine(nightMode, nightFrom, nightTo, minuteOfDay) { mode, from, to, minute ->
            nightActive(mode, from, to, minute)
        }.distinctUntilChanged()

    /**
     * The theme id the UI actually renders. The selection is untouched; the night override only
     * wins while inside the window, and yields again the moment it ends.
     */
    val effectiveAppearance: Flow<Appearance> =
        combine(appearance, nightActive) { selected, night ->
            if (night) Appearance.Dark else selected
        }.distinctUntilChanged()

    /** The wallpaper the UI renders, with the same night override. */
    val effectiveChatBackground: Flow<ChatBackground> =
        combine(chatBackground, nightBackground, nightActive) { selected, nightPick, night ->
            effectiveChatBackground(selected, nightPick ?: selected, night)
        }.distinctUntilChanged()

    /**
     * The whole look in one value: the chat wallpaper plus every per-place theme choice (groups,
     * channels) and the user's own gallery, so a theme edited anywhere can be repainted everywhere.
     */
    val themeSettings: Flow<ThemeSettings> =
        context.appearanceStore.data.map { prefs ->
            ThemeSettings(
                chatBackground = ChatBackground.of(prefs[backgroundKey]),
                customThemes = ThemeCodec.themes(prefs[customThemesKey]),
                customThemeId = prefs[customThemeIdKey],
                groupsTheme = prefs[groups2Key]?.takeIf { ThemeRef.parse(it) != null },
                channelsTheme = prefs[channelsKey]?.takeIf { ThemeRef.parse(it) != null },
                photoWallpaper = ThemeCodec.wallpaper(prefs[photoKey]),
                customBackground = ThemeCodec.background(prefs[wallpaperKey]),
            )
        }.distinctUntilChanged()

    /**
     * [themeSettings] with the at-night override already resolved through the wallpaper, so the
     * chat paints one value and cannot disagree with the rest of the app.
     */
    val themeInputs: Flow<ThemeInputs> =
        combine(themeSettings, nightBackground, nightActive) { settings, nightPick, night ->
            themeInputs(settings, nightPick, night)
        }.distinctUntilChanged()

    suspend fun setAppearance(value: Appearance) {
        context.appearanceStore.edit { it[themeKey] = value.id }
        // DataStore is written first. A failure in the startup copy is swallowed, so it neither
        // fails the call nor undoes the stored theme.
        runCatching { StartupAppearance.save(context, value) }
    }

    /** Persists [value] and applies it immediately. */
    suspend fun setLanguage(value: Language) {
        // The locale is saved and applied before DataStore is written. If the edit below throws,
        // the app already renders the new language.
        AppLocale.save(context, value.id)
        AppLocale.apply(context, value.id)
        context.appearanceStore.edit { it[languageKey] = value.id }
    }

    /**
     * The stored language, or — when none is stored yet — Russian for a signed-in user and the
     * system language otherwise, which is then stored.
     */
    suspend fun defaultLanguage(signedIn: Boolean): Language {
        // This reads a single snapshot. Once setLanguage has stored a choice, later calls take the
        // early return.
        val stored = context.appearanceStore.data.first()[languageKey]
        if (stored != null) return Language.of(stored)
        val language = if (signedIn) Language.Ru else Language.System
        setLanguage(language)
        return language
    }

    /** The saved language, read synchronously through [AppLocale]. */
    fun languageNow(): Language = Language.of(AppLocale.saved(context))

    /** The language code the app currently renders with, as resolved by [AppLocale]. */
    fun currentLanguageCode(): String? = AppLocale.code(context)

    suspend fun setChatBackground(value: ChatBackground) {
        context.appearanceStore.edit { it[backgroundKey] = value.id }
    }

    suspend fun setChatTextSize(value: Float) {
        // The same clamped value goes to ChatLook, ChatLookStore and DataStore, so all three
        // agree.
        val snapped = value.coerceIn(chatTextSizes)
        // The synchronous store is updated first; DataStore is written after it.
        ChatLook.set(textSize = snapped)
        ChatLookStore.saveTextSize(context, snapped)
        context.appearanceStore.edit { it[textSizeKey] = snapped }
    }

    /**
     * Sets every message bubble's corner radius (the bubble-shape slider), snapped by [ChatLook].
     */
    suspend fun setBubbleRadius(value: Int) {
        val snapped = ChatLook.snapRadius(value).value.toInt()
        // The snapped value, not the raw slider value, is what every store receives.
        ChatLook.set(radiusDp = snapped)
        ChatLookStore.saveRadius(context, snapped)
        context.appearanceStore.edit { it[bubbleRadiusKey] = snapped }
    }

    suspend fun setNightMode(value: NightMode) {
        context.appearanceStore.edit { it[nightModeKey] = value.id }
    }

    suspend fun setNightWindow(from: Int, to: Int) {
        context.appearanceStore.edit {
            // Both ends are clamped to 0..1439, so 1500 becomes 1439 and -5 becomes 0. from may
            // equal to, and from may be later than to for a window that spans midnight.
            it[nightFromKey] = from.coerceIn(0, DAY_MINUTES - 1)
            it[nightToKey] = to.coerceIn(0, DAY_MINUTES - 1)
        }
    }

    suspend fun setNightBackground(value: ChatBackground) {
        context.appearanceStore.edit { it[nightBackgroundKey] = value.id }
    }

    /** Picking a built-in drops any custom selection and the photo wallpaper file. */
    suspend fun pickBuiltinTheme(value: ChatBackground) {
        val old = editThemes { it.copy(chatBackground = value, customThemeId = null, photoWallpaper = null, customBackground = null) }
        // This runs only after the edit has committed. If the write throws, the stored wallpaper
        // still names a file that exists.
        WallpaperFiles.delete(context, old.photoWallpaper?.file)
    }

    suspend fun setCustomThemeId(id: String?) {
        editThemes { it.copy(customThemeId = id) }
    }

    /** A solid/gradient wallpaper is exclusive with the photo one: picking it clears that file. */
    suspend fun setCustomBackground(value: CustomBackground?) {
        val old = editThemes {
            // A null clears only the custom background and leaves the theme id and photo as they
            // were.
            if (value == null) it.copy(customBackground = null)
            else it.copy(customThemeId = null, photoWallpaper = null, customBackground = value)
        }
        // Only a photo this call dropped is orphaned.
        if (value != null) WallpaperFiles.delete(context, old.photoWallpaper?.file)
    }

    suspend fun setPhotoWallpaper(value: PhotoWallpaper?) {
        val old = editThemes {
            // A null clears only the photo and leaves customThemeId and customBackground as they
            // were.
            if (value == null) it.copy(photoWallpaper = null)
            else it.copy(customThemeId = null, photoWallpaper = value)
        }
        // The previous file is kept when the same file is set again.
        if (old.photoWallpaper?.file != null && old.photoWallpaper.file != value?.file) {
            WallpaperFiles.delete(context, old.photoWallpaper.file)
        }
    }

    /** Returns the theme as stored. */
    suspend fun addCustomTheme(theme: CustomTheme): CustomTheme? {
        // The result is captured from inside the block because edit returns the preferences, not
        // the lambda's value.
        var stored: CustomTheme? = null
        editThemes {
            val (list, saved) = it.customThemes.adding(theme)
            stored = saved
            it.copy(customThemes = list)
        }
        return stored
    }

    /**
     * Stores [theme] through [saving] and returns it as stored. The selection is left untouched,
     * so saving never quietly applies a theme.
     */
    suspend fun saveCustomTheme(theme: CustomTheme): CustomTheme? {
        // This is set inside the edit block for the same reason as in addCustomTheme.
        var stored: CustomTheme? = null
        editThemes {
            val (list, saved) = it.customThemes.saving(theme)
            stored = saved
            it.copy(customThemes = list)
        }
        return stored
    }

    /** Removes the theme with [id] through [ThemeSettings.withoutTheme]. */
    suspend fun deleteCustomTheme(id: String) {
        editThemes { it.withoutTheme(id) }
    }

    /** null sends the place back to following the global wallpaper. */
    suspend fun setGroupsTheme(ref: String?) {
        editThemes { it.copy(groupsTheme = ref) }
    }

    /** null sends channels back to following the global wallpaper. */
    suspend fun setChannelsTheme(ref: String?) {
        editThemes { it.copy(channelsTheme = ref) }
    }

    /**
     * Applies one edit under the DataStore transaction, so two fast taps serialize instead of the
     * second read snapshot overwriting the first. Returns the settings as they were before the
     * edit, so a caller can discard a file the edit displaced.
     */
    private suspend fun editThemes(change: (ThemeSettings) -> ThemeSettings): ThemeSettings {
        // This default is only a placeholder. Edit runs the block before it returns, and if the
        // write throws, the exception leaves this function, so the default is never handed back.
        var previous = ThemeSettings()
        context.appearanceStore.edit { prefs ->
            previous = readThemes(prefs)
            writeThemes(prefs, change(previous))
        }
        return previous
    }

    /**
     * Refs for groups and channels that fail ThemeRef.parse read back as null. writeThemes then
     * removes them, so any theme edit drops a stored ref that no longer parses.
     */
    internal fun readThemes(prefs: Preferences): ThemeSettings = ThemeSettings(
        chatBackground = ChatBackground.of(prefs[backgroundKey]),
        customThemes = ThemeCodec.themes(prefs[customThemesKey]),
        customThemeId = prefs[customThemeIdKey],
        groupsTheme = prefs[groups2Key]?.takeIf { ThemeRef.parse(it) != null },
        channelsTheme = prefs[channelsKey]?.takeIf { ThemeRef.parse(it) != null },
        photoWallpaper = ThemeCodec.wallpaper(prefs[photoKey]),
        customBackground = ThemeCodec.background(prefs[wallpaperKey]),
    )

    internal fun writeThemes(prefs: MutablePreferences, value: ThemeSettings) {
        // The whole settings value is rewritten on every edit, including fields the change left
        // alone. The theme list is re-encoded each time too.
        prefs[backgroundKey] = value.chatBackground.id
        prefs[customThemesKey] = ThemeCodec.encodeThemes(value.customThemes)
        prefs.put(customThemeIdKey, value.customThemeId)
        prefs.put(groups2Key, value.groupsTheme)
        prefs.put(channelsKey, value.channelsTheme)
        prefs.put(photoKey, value.photoWallpaper?.let(ThemeCodec::encodeWallpaper))
        prefs.put(wallpaperKey, value.customBackground?.let(ThemeCodec::encodeBackground))
    }

    private fun MutablePreferences.put(key: Preferences.Key<String>, value: String?) {
        // A null removes the key rather than storing a marker, so the next read sees it as absent
        // and maps it back to null.
        if (value == null) remove(key) else this[key] = value
    }

    companion object {
        /**
         * This is 24 × 60 minutes, and the night window bounds run 0 until DAY_MINUTES - 1.
         */
        const val DAY_MINUTES = 1440
        const val DEFAULT_BUBBLE_RADIUS = 18
        /**
         * 22 × 60 = 1320.
         */
        const val DEFAULT_NIGHT_FROM = 1320
        /**
         * 7 × 60 = 420. This is smaller than the start, so the default window wraps past midnight.
         */
        const val DEFAULT_NIGHT_TO = 420
        const val DEFAULT_TEXT_SIZE = 16f
    }
}

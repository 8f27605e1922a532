package org.lorvavex.app.design

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.annotation.StringRes
import java.util.Locale

import org.lorvavex.app.R

/**
 * Application language. The choice is kept in preferences; on API 33+ it is applied through
 * `LocaleManager`, below that by wrapping contexts with a configuration for the chosen locale.
 */
object AppLocale {

    private const val STORE = "app_locale"
    private const val KEY = "language"
    const val SYSTEM = "system"
    /**
     * The ids double as language tags for LocaleList.forLanguageTags.
     */
    val supported = listOf("ru", "en", "uk")

    /** Saved language id ([SYSTEM] or one of [supported]), `null` if none or unknown. */
    fun saved(context: Context): String? {
        val id = context.applicationContext
            .getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return null
        // An unknown stored value reads as nothing saved.
        return id.takeIf { it == SYSTEM || it in supported }
    }

    fun save(context: Context, id: String) {
        context.applicationContext
            .getSharedPreferences(STORE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, id.takeIf { it == SYSTEM || it in supported } ?: SYSTEM)
            .apply()
        wrapped = null // the language changed - the cached context must be rebuilt
    }

    /** On API 33+ hands the language to `LocaleManager`; does nothing below that. Errors are ignored. */
    fun apply(context: Context, id: String) {
        if (Build.VERSION.SDK_INT < 33) return
        runCatching {
            // An empty list makes the app follow the system language.
            context.getSystemService(LocaleManager::class.java)?.applicationLocales =
                if (id == SYSTEM) LocaleList.getEmptyLocaleList()
                else LocaleList.forLanguageTags(id)
        }
    }

    /** Context for an `Activity`: unchanged on API 33+, otherwise [texts]. */
    fun wrap(base: Context): Context {
        // On API 33+, the LocaleManager setting from [apply] already reaches the resources.
        if (Build.VERSION.SDK_INT >= 33) return base
        return texts(base)
    }

    /** Context whose resources use the [saved] language; [SYSTEM] returns [base] as is. */
    fun texts(base: Context): Context {
        val id = saved(base) ?: SYSTEM
        if (id == SYSTEM) return base
        // The configuration is copied so that base's own configuration is not changed.
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(id))
        return base.createConfigurationContext(config)
    }

    /** Active language: the `lang_code` resource of [context], or "ru" if it is missing or unsupported. */
    fun code(context: Context): String {
        val t = runCatching { context.getString(R.string.lang_code) }.getOrNull()
        // A null t is never in supported, so !! only sees a supported code.
        return if (t in supported) t!! else "ru"
    }

    /** [Locale] for [code]. */
    fun locale(context: Context): Locale = Locale.forLanguageTag(code(context))

    // ----- process context for localized strings outside activities -----
    //
    // The wrapped context is cached together with the language id it was built for.

    @Volatile private var application: Context? = null
    /**
     * The id and the context share one volatile Pair, so a reader never sees a context together
     * with a different id.
     */
    @Volatile private var wrapped: Pair<String, Context>? = null

    /** Keeps the application context for [appContext]. */
    fun remember(context: Context) { application = context.applicationContext }

    /**
     * Application context with the saved language applied, or `null` if [remember] was not
     * called yet or building it failed.
     */
    fun appContext(): Context? {
        val app = application ?: return null
        val id = saved(app) ?: SYSTEM
        val cached = wrapped
        // The saved id is re-read on every call, so any language change rebuilds the context.
        if (cached?.first == id) return cached.second
        // A failed build is not cached, and the next call tries again.
        val built = runCatching { texts(app) }.getOrNull() ?: return null
        wrapped = id to built
        return built
    }

    /** `appContext()?.getString(id, *args)`, or `null` if there is no context or the lookup fails. */
    fun string(@StringRes id: Int, vararg args: Any): String? =
        appContext()?.let { runCatching { it.getString(id, *args) }.getOrNull() }
}

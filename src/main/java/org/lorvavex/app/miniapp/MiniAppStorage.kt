package org.lorvavex.app.miniapp

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewFeature

/** Per-app storage isolation via WebView's Profile API. Each MiniApp gets its own profile
 *  namespaced by account+app, so cookies/storage can't mix with other apps and a profile can
 *  be thrown away as a whole. On WebViews without Profile support, app data shares the default
 *  store and is cleared per origin (best-effort). */
object MiniAppStorage {
    /**
     * A failing feature check counts as unsupported, so callers take the shared-store fallback
     * instead of crashing.
     */
    fun profilesSupported(): Boolean =
        runCatching { WebViewFeature.isFeatureSupported("MULTI_PROFILE") }.getOrDefault(false)

    private const val PREFIX = "miniapp-"

    /**
     * Letters and digits stay; any other character becomes '_' and its four hex digits, so distinct
     * ids stay distinct and a cleaned part never holds the '-' separator. Capped at 64 chars.
     */
    private fun clean(s: String) =
        s.map { if (it.isLetterOrDigit()) "$it" else "_%04x".format(it.code) }.joinToString("").take(64)

    /** Returns null on WebViews without Profile support (caller uses default profile). */
    fun profileName(account: String, appId: String): String? {
        if (!profilesSupported()) return null
        // E.g. account "a.b@c" and app "x-1" give "miniapp-a_002eb_0040c-x_002d1".
        return "$PREFIX${clean(account)}-${clean(appId)}"
    }

    /** Best-effort deletion of all storage belonging to one app's origin list. */
    fun wipeApp(profileName: String?, origins: List<String>) {
        // The profile path deletes the whole profile, so origins are ignored there.
        if (profileName != null && profilesSupported()) {
            wipeProfile(profileName)
            return
        }
        // Pre-Profile fallback: clear cookies + web storage for each origin
        val cm = CookieManager.getInstance()
        origins.forEach { origin ->
            runCatching { WebStorage.getInstance().deleteOrigin(origin) }
            // Read the existing Cookie header and expire each cookie name with Path=/.
            // CookieManager has no generic remove(url, name), so this expires overwrite-able names.
            val header = runCatching { cm.getCookie(origin) }.getOrNull().orEmpty()
            // A header like "a=1; b=2" yields names "a" and "b"; blank segments are skipped, and
            // an empty header sets nothing.
            header.split(';').mapNotNull { it.substringBefore('=').trim().takeIf { n -> n.isNotEmpty() } }
                .forEach { name ->
                    cm.setCookie(origin, "$name=; Max-Age=0; Path=/")
                }
        }
        // Writes the expired cookies to storage.
        cm.flush()
    }

    /**
     * Each step runs on its own, so one failing step doesn't stop the next; a missing store or
     * profile ends quietly.
     */
    private fun wipeProfile(name: String) {
        val store = runCatching { ProfileStore.getInstance() }.getOrNull() ?: return
        val profile = runCatching { store.getProfile(name) }.getOrNull() ?: return
        runCatching { profile.cookieManager.removeAllCookies(null) }
        runCatching { profile.webStorage.deleteAllData() }
        runCatching { store.deleteProfile(name) }
    }

    /** Delete MiniApp profiles that don't belong to [keepAccount] (all of them when it is null). */
    fun dropLeftovers(keepAccount: String?) {
        if (!profilesSupported()) return
        val store = runCatching { ProfileStore.getInstance() }.getOrNull() ?: return
        val keepPrefix = keepAccount?.let {
            // Must clean the account the same way profileName does, or kept profiles would not
            // match; the trailing "-" stops account "ab" from keeping "abc" profiles.
            PREFIX + clean(it) + "-"
        }
        val names = runCatching { store.allProfileNames }.getOrDefault(emptyList())
        // Profiles without the "miniapp-" prefix are never touched.
        names.filter { it.startsWith(PREFIX) && (keepPrefix == null || !it.startsWith(keepPrefix)) }
            .forEach { runCatching { store.deleteProfile(it) } }
    }

    /** Wipe all MiniApp storage. */
    fun wipeAll(context: Context) {
        if (profilesSupported()) {
            val store = runCatching { ProfileStore.getInstance() }.getOrNull() ?: return
            runCatching { store.allProfileNames }.getOrDefault(emptyList())
                .filter { it.startsWith(PREFIX) }
                .forEach { wipeProfile(it) }
        } else {
            runCatching { CookieManager.getInstance().removeAllCookies(null) }
            runCatching { CookieManager.getInstance().flush() }
            runCatching { WebStorage.getInstance().deleteAllData() }
            // Clearing the cache needs a WebView instance, so a temporary one is created and
            // destroyed at once.
            runCatching { WebView(context).apply { clearCache(true); destroy() } }
        }
    }

    /** Wipe all MiniApp storage except the given account's profiles. */
    fun dropOtherAccounts(account: String) {
        if (!profilesSupported()) return
        // Same cleaning rule as profileName, so the kept account's names match.
        val keepPrefix = PREFIX + clean(account) + "-"
        val store = runCatching { ProfileStore.getInstance() }.getOrNull() ?: return
        runCatching { store.allProfileNames }.getOrDefault(emptyList())
            .filter { it.startsWith(PREFIX) && !it.startsWith(keepPrefix) }
            .forEach { wipeProfile(it) }
    }
}

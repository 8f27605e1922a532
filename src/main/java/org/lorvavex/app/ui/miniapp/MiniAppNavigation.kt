/*
 * Routes Mini App link actions to Android. External URLs pass a policy check, then go to the
 * resolved default browser, or else to a chooser that leaves out MainActivity. Falcon links are
 * reopened inside MainActivity. miniAppNavigator wraps these routes, plus bot profiles and text
 * sharing, into a MiniAppNavigator bound to one Context.
 */
package org.lorvavex.app.ui.miniapp

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Parcelable

import org.lorvavex.app.MainActivity
import org.lorvavex.app.data.BotsSupport
import org.lorvavex.app.miniapp.MiniAppNavigator
import org.lorvavex.app.miniapp.MiniAppPolicy
import org.lorvavex.app.ui.settings.shareText

/** Open a link in an external browser, if the policy allows it. */
fun openMiniAppExternal(context: Context, url: String): Boolean {
    if (!MiniAppPolicy.externalLinkAllowed(url)) return false
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    val intent = Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // When a default browser is found, the intent targets it directly; a null result for a
    // non-Falcon URL falls through to an untargeted startActivity.
    defaultBrowser(context)?.let { intent.setPackage(it) } ?: run {
        // No concrete default browser: for Falcon hosts, go through the
        // chooser with this app excluded.
        if (MiniAppPolicy.isFalconHost(url)) return openWithoutUs(context, uri)
    }
    return try { context.startActivity(intent); true } catch (e: ActivityNotFoundException) {
        // Nothing could handle the intent: fall back to the chooser.
        openWithoutUs(context, uri)
    }
}

private fun openWithoutUs(context: Context, uri: Uri): Boolean = runCatching {
    val picker = Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), null)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(
            Intent.EXTRA_EXCLUDE_COMPONENTS,
            arrayOf<Parcelable>(ComponentName(context, MainActivity::class.java)),
        )
    context.startActivity(picker)
}.isSuccess

private fun defaultBrowser(context: Context): String? {
    // The probe URL only asks which app handles generic https links, so its host does not matter.
    val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
        .addCategory(Intent.CATEGORY_BROWSABLE)
    val pkg = context.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo?.packageName ?: return null
    // A package of "android" means the system chooser would handle the link, with no default set.
    // This app's own package is rejected so that links never come back here.
    return pkg.takeIf { it != "android" && it != context.packageName }
}

/** Navigator for Mini App actions, backed by the app's activities and profile screen. */
fun miniAppNavigator(
    context: Context,
    openProfile: (String) -> Unit,
): MiniAppNavigator = object : MiniAppNavigator {
    override fun openBot(botId: String) {
        // Records the id as a bot before its profile opens.
        BotsSupport.remember(botId, "bot")
        openProfile(botId)
    }
    override fun openFalconLink(url: String) {
        if (!MiniAppPolicy.falconLinkAllowed(url)) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .setClass(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Any failure to start MainActivity is swallowed, and the caller gets no result either
        // way.
        try { context.startActivity(intent) } catch (_: Throwable) { }
    }
    override fun openExternal(url: String) = openMiniAppExternal(context, url)
    override fun shareText(text: String) = shareText(context, text)
}

package org.lorvavex.app.ui.bots

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.lorvavex.app.MainActivity

/**
 * Opens a bot-supplied link in a browser.
 *
 * Only `https` links are accepted. The default browser is targeted directly when one can be found;
 * if starting it fails, a chooser is shown that leaves this app out.
 *
 * @return whether something was started for the link.
 */
fun openBotUrl(context: Context, url: String): Boolean {
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    // A null scheme fails this check too, so relative links and every non-https scheme are
    // refused.
    if (!uri.scheme.equals("https", ignoreCase = true)) return false

    val intent = Intent(Intent.ACTION_VIEW, uri)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    browserPackage(context)?.let(intent::setPackage)

    return try {
        context.startActivity(intent)
        true
    } catch (_: ActivityNotFoundException) {
        // Fall back to a chooser; excluding our own activity keeps the link from coming back here.
        runCatching {
            // Built afresh without the package pin, so a pinned browser that is missing cannot
            // make the fallback fail too.
            val chooser = Intent.createChooser(Intent(Intent.ACTION_VIEW, uri), null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(
                    Intent.EXTRA_EXCLUDE_COMPONENTS,
                    arrayOf(ComponentName(context, MainActivity::class.java)),
                )
            context.startActivity(chooser)
        }.isSuccess
    }
}

/**
 * The package that currently answers to a browsable `https` link.
 *
 * `null` when nothing resolves, or when the answer is the system resolver ("android") or this app.
 */
private fun browserPackage(context: Context): String? {
    // The probe URL is never opened; it only asks which package handles browsable https links.
    val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
        .addCategory(Intent.CATEGORY_BROWSABLE)

    val answer = context.packageManager.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo?.packageName ?: return null

    // Pinning to the resolver or to this app would not reach a browser, so the intent stays
    // unpinned.
    if ("android" == answer || context.packageName == answer) return null
    return answer
}

/** Copies a stretch of text to the clipboard under the label "bot". */
fun copyBotText(context: Context, text: String) {
    // Without a clipboard service nothing is copied.
    val manager = context.getSystemService(ClipboardManager::class.java) ?: return
    manager.setPrimaryClip(ClipData.newPlainText("bot", text))
}

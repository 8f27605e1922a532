package org.lorvavex.app.design

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.edit

/**
 * Switches the launcher icon (one of [AppIcon]) by enabling one `<activity-alias>` and disabling
 * the rest. The enabled state in the PackageManager is the truth; preferences only keep the
 * icon the user asked for, so that [applyPending] can apply it later.
 */
object AppIcons {

    private const val TAG = "AppIcons"
    private const val STORE = "app_icon"
    private const val KEY_WANTED = "wanted"
    const val NAMESPACE = "org.lorvavex.app"

    fun current(context: Context): AppIcon = pickCurrent(enabledIcons(context), wanted(context))

    /**
     * Records [target] as wanted and switches the aliases so that only [target] is enabled.
     * On a failed write falls back to [heal]. Returns `true` only if the write succeeded and
     * exactly [target] is enabled afterwards.
     */
    fun apply(context: Context, target: AppIcon): Boolean {
        // The wish is committed first, so [applyPending] can retry it on a later start.
        store(context).edit(commit = true) { putString(KEY_WANTED, target.id) }
        // PackageManager calls can throw, and a write that stops partway can leave several aliases
        // on or none.
        val result = runCatching { write(context, switchPlan(target)) }
            .onFailure { Log.w(TAG, "значок не сменили: ${it.message}") }
        // [heal] brings this back to exactly one enabled alias.
        if (result.isFailure) heal(context)
        // The state is read back rather than trusting the write.
        return result.isSuccess && enabledIcons(context) == listOf(target)
    }

    /** Records [target] as wanted; [applyPending] applies it later. */
    fun request(context: Context, target: AppIcon) {
        // commit = true writes synchronously, so the wish is on disk before this returns.
        store(context).edit(commit = true) { putString(KEY_WANTED, target.id) }
    }

    /** The wanted icon, if the enabled aliases don't already match it exactly. */
    fun pending(context: Context): AppIcon? {
        val target = wanted(context) ?: return null
        // The icon is also pending when no alias or several aliases are on.
        return target.takeIf { enabledIcons(context) != listOf(it) }
    }

    /** Applies the icon from [pending], if any. Returns `true` if nothing was pending or [apply] succeeded. */
    fun applyPending(context: Context): Boolean {
        val target = pending(context) ?: return true // nothing pending
        return apply(context, target)
    }

    /**
     * Brings the aliases back to exactly one enabled: the default one if none is enabled,
     * [pickCurrent]'s choice if several are. Failures are logged, not thrown.
     */
    fun heal(context: Context) {
        val enabled = enabledIcons(context)
        when {
            // A single enabled alias is left alone, even if it isn't the wanted one.
            enabled.size == 1 -> return
            enabled.isEmpty() -> runCatching {
                // This sets ENABLED outright instead of going through [componentState], so Default
                // comes on regardless of the manifest flag.
                context.packageManager.setComponentEnabledSetting(
                    component(context, AppIcon.Default),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP,
                )
            }.onFailure { Log.w(TAG, "обычный значок не включили: ${it.message}") }

            else -> runCatching { write(context, switchPlan(pickCurrent(enabled, wanted(context)))) }
                .onFailure { Log.w(TAG, "лишний значок не выключили: ${it.message}") }
        }
    }

    // --- model -------------------------------------------------------------

    /** The full plan: [target] on (first), every other alias off. */
    fun switchPlan(target: AppIcon): List<Pair<AppIcon, Boolean>> =
        listOf(target to true) + AppIcon.entries.filter { it != target }.map { it to false }

    /**
     * PackageManager state for [icon] being [on]: DEFAULT when that matches the manifest,
     * otherwise an explicit ENABLED or DISABLED.
     */
    fun componentState(icon: AppIcon, on: Boolean): Int = when {
        // DEFAULT clears any override instead of pinning the manifest value. Default on and Aqua
        // off both give DEFAULT, while Aqua on gives ENABLED.
        on == icon.enabledByDefault -> PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
        on -> PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        else -> PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }

    /** Whether [icon] is enabled in component [state]; the inverse of [componentState]. */
    fun isOn(icon: AppIcon, state: Int): Boolean = when (state) {
        PackageManager.COMPONENT_ENABLED_STATE_DEFAULT -> icon.enabledByDefault
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        else -> false
    }

    /**
     * The icon that counts as current: the only enabled one; with several, [wanted] if it is
     * among them, else the first; with none, [AppIcon.Default].
     */
    fun pickCurrent(enabled: List<AppIcon>, wanted: AppIcon?): AppIcon = when {
        enabled.size == 1 -> enabled.single()
        wanted != null && wanted in enabled -> wanted
        enabled.isNotEmpty() -> enabled.first()
        else -> AppIcon.Default
    }

    /**
     * The class name always uses [NAMESPACE], not context.packageName, which may differ from it.
     */
    fun component(context: Context, icon: AppIcon) =
        ComponentName(context.packageName, "$NAMESPACE.${icon.alias}")

    /** The icons whose aliases are enabled right now. */
    private fun enabledIcons(context: Context): List<AppIcon> =
        context.packageManager.run {
            // This follows the declaration order of [AppIcon], which is the order [pickCurrent]
            // takes first() from.
            AppIcon.entries.filter { icon ->
                isOn(icon, getComponentEnabledSetting(component(context, icon)))
            }
        }

    /**
     * Writes [plan] (see [switchPlan]) to the PackageManager: in a single call on API 33+,
     * one component at a time below that.
     */
    private fun write(context: Context, plan: List<Pair<AppIcon, Boolean>>) {
        context.packageManager.run {
            if (Build.VERSION.SDK_INT >= 33) {
                // With SYNCHRONOUS, the call returns only once the new states are persisted.
                setComponentEnabledSettings(
                    plan.map { (icon, on) ->
                        PackageManager.ComponentEnabledSetting(
                            component(context, icon),
                            componentState(icon, on),
                            PackageManager.DONT_KILL_APP or PackageManager.SYNCHRONOUS,
                        )
                    },
                )
            } else {
                // The target comes first in the plan, so one-by-one writes enable it before the
                // others are switched off.
                plan.forEach { (icon, on) ->
                    setComponentEnabledSetting(
                        component(context, icon),
                        componentState(icon, on),
                        PackageManager.DONT_KILL_APP,
                    )
                }
            }
        }
    }

    private fun store(context: Context) =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    private fun wanted(context: Context): AppIcon? =
        store(context).getString(KEY_WANTED, null)?.let { id -> AppIcon.entries.find { it.id == id } }
}

package org.lorvavex.app.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.lorvavex.app.design.animationsDisabled
import org.lorvavex.app.design.pushCurve

/**
 * Per-tab back stack of routes. The last entry is the top of the stack.
 */
class TabStack(initial: List<String> = emptyList()) {
    private val entries = mutableStateListOf<String>().apply { addAll(initial) }

    val routes: List<String> get() = entries
    val top: String? get() = entries.lastOrNull()

    fun push(route: String) {
        // Only adds when it differs from the current top, so pushing the same route twice in a row
        // leaves one entry.
        if (entries.lastOrNull() != route) entries.add(route)
    }

    /** Pops one level. Returns true if a pop occurred, false if the stack was empty. */
    fun pop(): Boolean {
        if (entries.isEmpty()) return false
        entries.removeAt(entries.lastIndex)
        return true
    }

    fun popToRoot(): Boolean {
        if (entries.isEmpty()) return false
        // Removes every entry, including the first, so top is null afterward.
        entries.clear()
        return true
    }

    companion object {
        internal val Saver: Saver<TabStack, Any> = listSaver(
            save = { it.routes.toList() },
            restore = { TabStack(it) }
        )
    }
}

/*
 * Per-tab navigation stacks: each tab owns a [TabStack] of pushed routes, and [TabStackHost]
 * renders its top, or the tab's root while nothing is pushed.
 */

/** Creates a [TabStack] whose pushed routes survive configuration changes. */
@Composable
fun rememberTabStack(key: String): TabStack =
    rememberSaveable(saver = TabStack.Saver, key = key) { TabStack() }

/** Builds a [TabScreens] table from the [build] body. */
fun tabScreens(build: TabScreensBuilder.() -> Unit): TabScreens = TabScreens(TabScreensBuilder().apply(build).entries)

/** The `{arg}` bindings of a [route] matched against its [pattern], or `null` when it doesn't. */
fun matchRoute(pattern: String, route: String): Map<String, String>? {
    val patternSegments = pattern.substringBefore('?').split('/')
    val routeSegments = route.substringBefore('?').split('/')
    if (patternSegments.size != routeSegments.size) return null
    var args: MutableMap<String, String>? = null
    patternSegments.forEachIndexed { index, segment ->
        if (segment.length > 2 && segment.startsWith('{') && segment.endsWith('}')) {
            if (routeSegments[index].isEmpty()) return null
            (args ?: mutableMapOf<String, String>().also { args = it })[segment.substring(1, segment.length - 1)] = routeSegments[index]
        } else if (segment != routeSegments[index]) {
            return null
        }
    }
    return args ?: emptyMap()
}

/**
 * Shows the top of [stack], or [root] while nothing is pushed, animating between depths and
 * keeping each entry's saveable state while it stays on the stack.
 */
@Composable
fun TabStackHost(stack: TabStack, screens: TabScreens, modifier: Modifier = Modifier, rootInset: BottomInset = BottomInset.Shared, root: @Composable () -> Unit) {
    BackHandler(enabled = stack.top != null) { stack.pop() }
    val holder = rememberSaveableStateHolder()
    val noFade = animationsDisabled()
    val current = stack.top to stack.routes.size
    // Each sub-screen keeps its saveable state while the stack still contains it; the state is
    // dropped once its route has been popped.
    AnimatedContent(
        targetState = current,
        modifier = modifier,
        transitionSpec = {
            (if (noFade) {
                EnterTransition.None togetherWith ExitTransition.None
            } else {
                // A deeper target slides in from the right; otherwise the previous screen slides
                // back in from the left.
                if (targetState.second > initialState.second) {
                    (slideInHorizontally(tween(350, easing = pushCurve)) { size -> size } + fadeIn(tween(200))) togetherWith
                        slideOutHorizontally(tween(300, easing = pushCurve)) { size -> -size / 3 }
                } else {
                    (slideInHorizontally(tween(350, easing = pushCurve)) { size -> -size / 3 }) togetherWith
                        (slideOutHorizontally(tween(300, easing = pushCurve)) { size -> size } + fadeOut(tween(200)))
                }
            }) using SizeTransform(clip = false)
        },
        label = "tabStack",
    ) { (route) ->
        val key = route ?: RootKey
        holder.SaveableStateProvider(key) {
            DisposableEffect(key) {
                onDispose {
                    // Drop the saved state only once the route has left the stack; a teardown
                    // with the route still present keeps it.
                    if (route != null && route !in stack.routes) holder.removeState(key)
                }
            }
            if (route == null) {
                InsetBox(rootInset, root)
            } else {
                val (screen, args) = screens.find(route) ?: run {
                    // Unknown route: show the placeholder screen.
                    InsetBox(BottomInset.Shared) { SoonScreen(route) }
                    return@SaveableStateProvider
                }
                InsetBox(screen.inset) { screen.content(args) { stack.pop() } }
            }
        }
    }
}

private const val RootKey = " root"

/**
 * Lays out [content] full-size with [tabScreenInset] applied and provides it a
 * [LocalTabContext] whose bottom inset is zero for [BottomInset.Shared] and the host's
 * otherwise.
 */
@Composable
private fun InsetBox(inset: BottomInset, content: @Composable () -> Unit) {
    val hostContext = LocalTabContext.current
    val screenInset = if (inset == BottomInset.Shared) 0.dp else hostContext.bottomInset
    Box(Modifier.fillMaxSize().tabScreenInset(inset)) {
        CompositionLocalProvider(LocalTabContext provides hostContext.copy(bottomInset = screenInset)) { content() }
    }
}

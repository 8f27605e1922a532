/*
 * Navigation transitions for a bottom sheet and the steps inside it, all with FastOutSlowInEasing.
 * The sheet rises from below while fading in and drops down when closed. The screen beneath slides
 * toward the start edge and comes back from it, and steps inside the sheet use the same sideways
 * slides. Forward moves take 350 ms, backward ones 300 ms.
 */
package org.lorvavex.app.ui.newchat

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.navigation.NavBackStackEntry

// Длительности анимаций, мс.
private const val IN_MS = 350
/**
 * Used by sheetExit, sheetReturns and stepExit, so backward motion is 50 ms quicker than forward
 * motion.
 */
private const val OUT_MS = 300
/**
 * Only sheetEnter's fadeIn uses this. The sheet is fully opaque 150 ms before its 350 ms slide
 * ends.
 */
private const val FADE_MS = 200

// Лист всплывает снизу и одновременно проявляется.
val sheetEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Up, tween(IN_MS, easing = FastOutSlowInEasing)) +
            fadeIn(tween(FADE_MS))
}

// Лист уезжает вниз.
val sheetExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Down, tween(OUT_MS, easing = FastOutSlowInEasing))
}

// Экран уходит к начальному краю, уступая место следующему.
val sheetPushedAside: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(IN_MS, easing = FastOutSlowInEasing))
}

// Возврат того же.
val sheetReturns: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(OUT_MS, easing = FastOutSlowInEasing))
}

// Шаги внутри листа: следующий въезжает к начальному краю, при возврате — к конечному.
val stepEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(IN_MS, easing = FastOutSlowInEasing))
}

/**
 * The leaving step slides toward the end edge, opposite to stepEnter, in 300 ms rather than 350.
 */
val stepExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(OUT_MS, easing = FastOutSlowInEasing))
}

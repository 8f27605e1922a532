/*
 * Holds composable lambdas as object properties, so each lambda is built once and every read
 * returns the same instance. Two of them show string resources as text; the rest ignore some or
 * all of their arguments and draw a fixed screen.
 */
package org.lorvavex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import org.lorvavex.app.ui.common.TabArgs
import org.lorvavex.app.ui.settings.AppIconScreen
import org.lorvavex.app.ui.settings.EnergyScreen

// Shared composable lambdas used by MainActivity's dialogs and navigation routes.
internal object ComposableSingletonsMainActivityKt {
  /**
   * stringResource resolves the text for the current configuration, so the title follows the
   * device locale.
   */
  val notifAskTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.notif_ask_title))
  }

  val notifAskText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.notif_ask_text))
  }

  /**
   * Both parameters are unused; soonRouteSecond and soonRouteThird have the same body, so all
   * three draw SoonRoute identically.
   */
  val soonRouteFirst: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = {
            _: AnimatedContentScope, _: NavBackStackEntry ->
    SoonRoute()
  }

  val soonRouteSecond: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = {
            _: AnimatedContentScope, _: NavBackStackEntry ->
    SoonRoute()
  }

  val soonRouteThird: @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit = {
            _: AnimatedContentScope, _: NavBackStackEntry ->
    SoonRoute()
  }

  /**
   * The TabArgs value is dropped, and only onBack is forwarded, so the screen's back action is
   * whatever the caller passes.
   */
  val energyScreen: @Composable (TabArgs, () -> Unit) -> Unit = { _: TabArgs, onBack: () ->
      Unit ->
    EnergyScreen(onBack = onBack)
  }

  /**
   * Same shape as energyScreen: TabArgs is ignored and onBack goes to AppIconScreen.
   */
  val appIcon: @Composable (TabArgs, () -> Unit) -> Unit = { _: TabArgs, onBack: () -> Unit ->
    AppIconScreen(onBack = onBack)
  }
}

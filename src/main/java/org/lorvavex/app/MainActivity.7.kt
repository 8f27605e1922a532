package org.lorvavex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.lorvavex.app.data.AppContainer

// This part of the file holds the navigation destination builders for the settings screens.
// Each builder supplies a back action that pops the back stack, and passes it to its screen.

@Composable
private fun AnimatedContentScope.awayDeletionDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.AwayDeletionScreen(container, { nav.popBackStack() })

/**
 * The back lambda pops the shared controller's back stack, so leaving returns to whatever
 * destination lies beneath this one rather than to a fixed screen.
 */
@Composable
private fun AnimatedContentScope.dataSettingsDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.DataSettingsScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.notificationSettingsDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.NotificationSettingsScreen(container, { nav.popBackStack() })

/**
 * This builder and the sound builder are the only ones that read from entry. The others take it
 * just to keep the same parameter list.
 */
@Composable
private fun AnimatedContentScope.notificationKindDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
): Unit {
    // A missing arguments bundle and a missing "kind" key both fall back to "", so
    // NotificationKindScreen always receives a non-null String. A real value arrives only when the
    // route carries a "kind" argument.
    val kind = entry.arguments?.getString("kind") ?: ""
    return org.lorvavex.app.ui.settings.NotificationKindScreen(container, kind, { nav.popBackStack() })
}

@Composable
private fun AnimatedContentScope.notificationSoundDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
): Unit {
    // This uses the same "kind" key and "" fallback as the kind screen, so both screens for one
    // notification kind read the same argument. Renaming the argument means changing both lookups.
    val kind = entry.arguments?.getString("kind") ?: ""
    return org.lorvavex.app.ui.settings.NotificationSoundScreen(container, kind, { nav.popBackStack() })
}

@Composable
private fun AnimatedContentScope.nightModeDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.NightModeScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.bubbleCornersDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.BubbleCornersScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.stickersSettingsDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.StickersSettingsScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.callQualityDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.CallQualityScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.callConnectionDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.CallConnectionScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.storageDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.StorageScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.profileStoriesDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.ProfileStoriesScreen(container, { nav.popBackStack() })

@Composable
private fun AnimatedContentScope.changeUsernameDestination(
    container: AppContainer, nav: NavHostController, entry: NavBackStackEntry,
) = org.lorvavex.app.ui.settings.ChangeUsernameScreen(container, { nav.popBackStack() })

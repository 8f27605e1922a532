/*
 * Adds a NavHostController extension that pops the back stack once and ignores the Boolean result.
 */
package org.lorvavex.app

import androidx.navigation.NavHostController

internal fun NavHostController.popBackStack52() { popBackStack() }

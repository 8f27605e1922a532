/*
 * Outcomes that logoutStep returns for handling a logout.
 */
package org.lorvavex.app.ui.auth

enum class LogoutStep { None, Wait, Stay, GoToAuth }

/*
 * Returns the given flag unchanged, callable only from suspend code.
 */
package org.lorvavex.app.data

internal suspend fun awaitFlag(flag: Boolean): Boolean = flag

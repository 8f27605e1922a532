/*
 * Turns the container's app lock on each time it is invoked.
 */
package org.lorvavex.app.data

private class AppLockEnabler(private val container: AppContainer) {
    suspend operator fun invoke() {
        container.lock.setEnabled(true)
    }
}

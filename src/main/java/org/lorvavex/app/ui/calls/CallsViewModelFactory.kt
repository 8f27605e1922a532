/*
 * Builds a CallsViewModel from the shared AppContainer for any requested class, so the cast holds
 * only when CallsViewModel is requested.
 */
package org.lorvavex.app.ui.calls

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.lorvavex.app.data.AppContainer

class CallsViewModelFactory(
    private val app: AppContainer,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        CallsViewModel(app) as T
}

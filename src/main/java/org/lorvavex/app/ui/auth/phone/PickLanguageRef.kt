/*
 * Function object that holds a language, context, coroutine scope and app container, and on each
 * call passes them, together with its String argument, to phoneFlowPickLanguage.
 */
package org.lorvavex.app.ui.auth.phone

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.lorvavex.app.data.AppContainer

internal class PickLanguageRef(
    private val language: String,
    private val context: Context,
    private val scope: CoroutineScope,
    private val app: AppContainer,
) : Function1<String, Unit> {
    override fun invoke(p1: String) = phoneFlowPickLanguage(language, context, scope, app, p1)
}

/*
 * Function object that holds a Context and, on each call, passes it to phoneFlowSupport.
 */
package org.lorvavex.app.ui.auth.phone

import android.content.Context

internal class SupportRef(private val context: Context) : Function0<Unit> {
    override fun invoke() = phoneFlowSupport(context)
}

/*
 * Function object that passes its String argument unchanged to the held view model's
 * setAttachPassword.
 */
package org.lorvavex.app.ui.auth.phone

internal class SetAttachPasswordRef(private val receiver: PhoneLoginViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = receiver.setAttachPassword(p1)
}

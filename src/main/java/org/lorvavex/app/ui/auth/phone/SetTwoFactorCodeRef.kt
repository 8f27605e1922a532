/*
 * Function object that passes its String argument unchanged to the held view model's
 * setTwoFactorCode.
 */
package org.lorvavex.app.ui.auth.phone

internal class SetTwoFactorCodeRef(private val receiver: PhoneLoginViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = receiver.setTwoFactorCode(p1)
}

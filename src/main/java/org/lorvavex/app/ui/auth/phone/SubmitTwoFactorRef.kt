/*
 * Function object that forwards each no-argument call to the held view model's submitTwoFactor().
 */
package org.lorvavex.app.ui.auth.phone

internal class SubmitTwoFactorRef(private val receiver: PhoneLoginViewModel) : Function0<Unit> {
    override fun invoke() = receiver.submitTwoFactor()
}

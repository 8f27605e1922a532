/*
 * Function object that passes its Boolean argument unchanged to the held view model's
 * setAcceptedTerms.
 */
package org.lorvavex.app.ui.auth.phone

internal class SetAcceptedTermsRef(private val receiver: PhoneLoginViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = receiver.setAcceptedTerms(p1)
}

/*
 * Function object that passes its String argument unchanged to the held view model's setCode.
 */
package org.lorvavex.app.ui.auth.phone

internal class SetCodeRef(private val receiver: PhoneLoginViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = receiver.setCode(p1)
}

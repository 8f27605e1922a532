/*
 * Function object that passes its String argument unchanged to the held view model's
 * setAttachCode.
 */
package org.lorvavex.app.ui.auth.phone

internal class SetAttachCodeRef(private val receiver: PhoneLoginViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = receiver.setAttachCode(p1)
}

/*
 * Function object that passes its Boolean argument unchanged to the held view model's editNick.
 */
package org.lorvavex.app.ui.auth.phone

internal class EditNickRef(private val receiver: PhoneLoginViewModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = receiver.editNick(p1)
}

/*
 * Function object that passes its String argument unchanged to the held view model's setNick.
 */
package org.lorvavex.app.ui.auth.phone

internal class SetNickRef(private val receiver: PhoneLoginViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = receiver.setNick(p1)
}

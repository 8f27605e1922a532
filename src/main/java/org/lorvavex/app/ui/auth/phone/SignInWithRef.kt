/*
 * Two-argument function object that passes a String and a User, in that order, to the held view
 * model's signInWith.
 */
package org.lorvavex.app.ui.auth.phone

import org.lorvavex.app.data.User

internal class SignInWithRef(private val receiver: PhoneLoginViewModel) : Function2<String, User, Unit> {
    override fun invoke(p1: String, p2: User) = receiver.signInWith(p1, p2)
}

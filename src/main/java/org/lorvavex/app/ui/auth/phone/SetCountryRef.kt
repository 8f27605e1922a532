/*
 * Function object that passes the PhoneCountry it receives unchanged to the held view model's
 * setCountry.
 */
package org.lorvavex.app.ui.auth.phone

import org.lorvavex.app.data.PhoneCountry

internal class SetCountryRef(private val receiver: PhoneLoginViewModel) : Function1<PhoneCountry, Unit> {
    override fun invoke(p1: PhoneCountry) = receiver.setCountry(p1)
}

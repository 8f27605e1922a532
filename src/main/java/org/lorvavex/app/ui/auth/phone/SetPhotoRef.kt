/*
 * Function object that passes its nullable File, null included, to the held view model's setPhoto.
 */
package org.lorvavex.app.ui.auth.phone

import java.io.File

internal class SetPhotoRef(private val receiver: PhoneLoginViewModel) : Function1<File?, Unit> {
    override fun invoke(p1: File?) = receiver.setPhoto(p1)
}

/*
 * Function object that forwards each no-argument call to the held view model's voice().
 */
package org.lorvavex.app.ui.auth.phone

internal class VoiceRef(private val receiver: PhoneLoginViewModel) : Function0<Unit> {
    override fun invoke() = receiver.voice()
}

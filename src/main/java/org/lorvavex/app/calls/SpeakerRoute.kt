package org.lorvavex.app.calls

import android.media.AudioDeviceInfo
import android.telecom.CallAudioState

/** Whether the loudspeaker is the current output, and whether there is another output to switch to. */
data class SpeakerRoute(val on: Boolean, val switchable: Boolean) {
    companion object {
        /** From Telecom's route and mask of supported routes. */
        fun fromTelecom(route: Int, supportedMask: Int): SpeakerRoute = SpeakerRoute(
            on = route == CallAudioState.ROUTE_SPEAKER,
            switchable = supportedMask and CallAudioState.ROUTE_SPEAKER != 0 &&
                supportedMask and CallAudioState.ROUTE_SPEAKER.inv() != 0,
        )

        /** From the output devices the audio manager lists and the one in use. */
        fun fromDevices(available: List<Int>, current: Int?): SpeakerRoute = SpeakerRoute(
            on = current == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
            switchable = AudioDeviceInfo.TYPE_BUILTIN_SPEAKER in available &&
                available.any { it != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER },
        )
    }
}

/*
 * Sound options, each with a tag and seconds; MuteForever uses -1, MuteFor and Unmute 0.
 */
package org.lorvavex.app.ui.chats

enum class ChannelSoundItem(val tag: String, val seconds: Int) {
    MuteFor("sound.muteFor", 0),
    Mute1h("sound.mute1h", 3600),
    Mute8h("sound.mute8h", 28800),
    Mute2d("sound.mute2d", 172800),
    MuteForever("sound.muteForever", -1),
    Unmute("sound.unmute", 0)
}

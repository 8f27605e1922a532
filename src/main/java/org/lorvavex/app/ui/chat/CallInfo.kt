package org.lorvavex.app.ui.chat

// What a call message describes: video or voice, missed or not, and how long it lasted.
internal class CallInfo(val video: Boolean, val missed: Boolean, val duration: Int)

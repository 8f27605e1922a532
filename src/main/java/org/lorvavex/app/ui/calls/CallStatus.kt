/*
 * Lists the eleven outcomes callStatus picks from its missed, outgoing, video and many flags.
 */
package org.lorvavex.app.ui.calls

enum class CallStatus {
    NoAnswer,
    Missed,
    MissedMany,
    Outgoing,
    OutgoingMany,
    Incoming,
    IncomingMany,
    OutgoingVideo,
    OutgoingVideoMany,
    IncomingVideo,
    IncomingVideoMany,
}

package org.lorvavex.app.calls

import android.content.Intent

/** Właściciel pokazu ekranu: rozpoczyna go ze zgodą, zgłasza niepowodzenie i go zatrzymuje. */
interface ScreenShareOwner {
    fun stopScreenShare()
    fun beginScreenShare(permission: Intent)
    fun failScreenShare()
}

package org.lorvavex.app.miniapp

import org.lorvavex.app.data.MiniAppLaunchRequest

/** A switch from the current MiniApp to another one. Null [nextName] = no switch target;
 *  [request] carries the launch data for the target. */
data class MiniAppSwitch(
    val currentName: String,   // the current app's name
    val nextName: String?,     // app to switch to; null = none
    val request: MiniAppLaunchRequest,
)

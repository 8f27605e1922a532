package org.lorvavex.app.data

/** Outcome of a launch request. */
sealed interface MiniAppLaunchResult {
    /** The app can be launched now. */
    data class Ready(val launch: MiniAppLaunch) : MiniAppLaunchResult

    /** Consent is still needed before the app can be launched. */
    data class NeedsConsent(val app: MiniAppCard) : MiniAppLaunchResult

    /** Launch refused, with a reason code and an optional retryAfter. */
    data class Refused(val code: String, val retryAfter: Int? = null) : MiniAppLaunchResult
}

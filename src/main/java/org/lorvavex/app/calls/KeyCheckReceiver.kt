package org.lorvavex.app.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Debug receiver for key-check drills: sets the flip-fingerprint and wrong-reveal flags of
 * [CallKeyCheckDebug] from the intent extras.
 */
class KeyCheckReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, intent: Intent?) {
        // A null intent leaves both flags untouched.
        intent ?: return
        // Each broadcast sets both flags; a missing extra resets its flag to false.
        CallKeyCheckDebug.flipFingerprint = intent.getBooleanExtra("flip", false)
        CallKeyCheckDebug.wrongReveal = intent.getBooleanExtra("wrongReveal", false)
        Log.i("CallMedia", "учебная сверка ключей: переворот ${CallKeyCheckDebug.flipFingerprint}, не то раскрытие ${CallKeyCheckDebug.wrongReveal}")
    }
}

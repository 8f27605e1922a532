package org.lorvavex.app.ui.auth.phone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.core.os.BundleCompat
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

// Catches SMS_RETRIEVED (status + consent intent) and launches the consent
// sheet. A failure to launch is swallowed; the code can still be typed in.
class SmsConsentReceiver(
    private val launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : BroadcastReceiver() {

    /**
     * Only SMS_RETRIEVED broadcasts are handled; any other action reaching this receiver is
     * ignored.
     */
    override fun onReceive(c: Context, intent: Intent) {
        if (intent.action != "com.google.android.gms.auth.api.phone.SMS_RETRIEVED") return
        val extras = intent.extras ?: return
        val status = BundleCompat.getParcelable(
            extras, "com.google.android.gms.auth.api.phone.EXTRA_STATUS", Status::class.java,
        )
        // A missing status also fails this check, so only a successful retrieval goes on to the
        // consent intent.
        if (status?.statusCode != CommonStatusCodes.SUCCESS) return
        val consent = BundleCompat.getParcelable(
            extras, "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT", Intent::class.java,
        ) ?: return
        // Only launch a consent intent that resolves to Google Play services.
        val resolved = consent.resolveActivity(c.packageManager)
        // A consent intent that resolves to no activity gives a null package and is dropped as
        // well.
        if (resolved?.packageName != "com.google.android.gms") return
        // Refuse intents carrying URI read/write permission grants.
        if (consent.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) return
        runCatching { launcher.launch(consent) }
    }
}

/*
 * Runs queued story uploads in the background through WorkManager under one unique work name.
 * doWork waits for the app to be ready, then hands the API to StoryUploads.run and turns its
 * result into success or a limited retry.
 */
package org.lorvavex.app.ui.stories.publish

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.lorvavex.app.FalconApp
import org.lorvavex.app.data.StoryUploads

class StoryPublishWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without the app class there is no API, so the work ends quietly.
        val app = applicationContext as? FalconApp ?: return Result.success()
        app.awaitReady()
        // A false result retries on attempts 0 and 1, with backoff of 30 then 60 seconds; the
        // third failure reports success and stops.
        return if (StoryUploads.run(applicationContext, app.container.api)) Result.success()
        else if (runAttemptCount < 2) Result.retry() else Result.success()
    }

    companion object {
        private const val NAME = "story-publish"

        /** Enqueues the unique publish pass for queued story uploads; a failure to enqueue is ignored. */
        fun schedule(context: Context) {
            val request = OneTimeWorkRequest.Builder(StoryPublishWorker::class.java)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            runCatching {
                // APPEND_OR_REPLACE queues this pass after pending work, or starts fresh if that
                // chain failed or was cancelled.
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
            }
        }
    }
}

package com.fenredex.verify.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.fenredex.verify.MainActivity
import com.fenredex.verify.RootUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [CoroutineWorker] that runs the device root checks in the background
 * and reports the result to the user as a notification.
 */
class DeviceHealthWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notification = createNotification(isSecure = false, issueCount = 0, isLoading = true)
        // Uses the same id 1001 as showNotification, so the final result replaces this loading
        // notification instead of adding a second one.
        return ForegroundInfo(1001, notification)
    }

    /**
     * Primary work entry point. Performs checks in the background and updates the UI.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val checks = RootUtil.runRootChecks(applicationContext)
            // Three checks with one detected gives issueCount 1 and the alert text. Zero detected,
            // including an empty result list, counts as secure.
            val issues = checks.count { it.detected }
            showNotification(issues == 0, issues)
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception ends the work as failure, so WorkManager does not retry it.
            Result.failure()
        }
    }

    /**
     * Constructs and dispatches a system notification for device health status.
     *
     * @param isSecure Whether no check detected an issue.
     * @param issueCount The number of checks that detected an issue.
     */
    private fun showNotification(isSecure: Boolean, issueCount: Int) {
        val notification = createNotification(isSecure, issueCount, false)
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // A refused post is swallowed, so the work still succeeds.
        try {
            notificationManager.notify(1001, notification)
        } catch (e: SecurityException) {
            // Ignored: the notification can't be posted
        }
    }

    /** 
     * Helper to create and configure the system notification object.
     * Distinguishes between 'Loading', 'Secure', and 'Alert' states.
     */
    private fun createNotification(isSecure: Boolean, issueCount: Int, isLoading: Boolean): Notification {
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Device Health"
            val descriptionText = "Notifications about device integrity status"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("device_health_channel", name, importance).apply {
                description = descriptionText
            }
            // Repeating this call with an existing channel id changes nothing, so it is safe on
            // every build. From Android O on, a notification whose channel does not exist is not
            // shown.
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent across calls.
        // FLAG_IMMUTABLE is required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 
            0, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = if (isLoading) "Mantle Verify" else if (isSecure) "Mantle Verify" else "Security Alert"
        val text = when {
            isLoading -> "Checking device integrity..."
            isSecure -> "Mantle Verify checks passed. Your device environment is healthy."
            else -> "Mantle Verify detected $issueCount potential security issues."
        }

        // The channel id must match the one created above.
        return NotificationCompat.Builder(applicationContext, "device_health_channel")
            .setSmallIcon(com.fenredex.verify.R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(isLoading)
            .build()
    }
}

/*
 * Checks that app start alone enqueues unique work named device_health and that, once that work
 * succeeds, notification 1001 is posted on device_health_channel. The loop polls for up to 20
 * seconds, sleeping and idling the main looper between reads.
 */
package com.fenredex.verify

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * WorkManager is a process-wide singleton that outlives one Robolectric application, so this test
 * has a class of its own: Surefire starts each test class in a new JVM.
 */
@RunWith(AndroidJUnit4::class)
class HealthWorkerStartTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theAppEnqueuesTheHealthWorkerWhichPostsItsNotification() {
        // single() fails unless exactly one work item exists under the unique name, and get()
        // blocks until WorkManager answers.
        fun state() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("device_health").get().single().state
        val end = System.currentTimeMillis() + 20_000
        // WorkManager hands results back through the main looper, which this test thread runs.
        while (state() != WorkInfo.State.SUCCEEDED && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("device_health_channel", posted.channelId)
        // Either title passes, because the worker posts the healthy title or the alert title
        // depending on what the checks find on the host.
        assertTrue(posted.extras.getString("android.title") in listOf("Mantle Verify", "Security Alert"))
    }
}

/*
 * Drives HourService under Robolectric on a simulated LTE connection and checks what it records
 * and what it shows. Each test starts from a service created in setup. It lets the main looper run
 * for whole seconds through idle, then reads either a fresh Ledger over HourService.DAY or the
 * posted notification.
 */
package com.pelvetor.plan

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
class HourServiceTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun onFourG() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        network(TRANSPORT_CELLULAR, type = NETWORK_TYPE_LTE)
        // Only create is called, with no start command, so counting is expected to begin from
        // create alone.
        Robolectric.buildService(HourService::class.java).create()
    }

    @After
    fun reset() {
        // HourService.active lives on the companion, so it outlasts each test instance and has to
        // be cleared here.
        HourService.active = false
    }

    @Test
    fun countsEachSecondAndSkipsJumps() {
        idle(3)
        assertEquals(3000, Ledger(app).inLast(Radio.G4, HourService.DAY))
        // Moves the wall clock 16 s ahead without letting looper time pass. The total must stay at
        // 3000, so the jump is not counted as connected time.
        SystemClock.setCurrentTimeMillis(ShadowSystem.currentTimeMillis() + 16_000)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3000, Ledger(app).inLast(Radio.G4, HourService.DAY))
    }

    @Test
    fun notificationShowsNowAndTheLast24Hours() {
        idle(60)
        val note = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("hours", note.channelId)
        assertTrue(note.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Now 4G", note.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // 60 idle seconds on 4G are 60,000 ms, which formats as 0h 01m, while 5G has none.
        assertEquals(
            "Last 24 hours · 5G 0h 00m · 4G 0h 01m",
            note.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        )
    }

    @Test
    fun formatTruncatesSeconds() {
        // 90 minutes 59 seconds.
        assertEquals("1h 30m", HourService.format(5_459_000))
    }
}

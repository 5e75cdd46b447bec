/*
 * Launches MainActivity as the launcher would, through Start.launch, and checks its texts, its
 * once-a-second refresh, the permission request, the service toggle and the privacy link.
 * Connection state is set with network and the telephony shadow. Ledger data is written straight
 * through Ledger, and time moves with idle so the activity's periodic refresh runs.
 */
package com.pelvetor.plan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun reset() {
        HourService.active = false
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    @Test
    fun launcherOpensMainActivityWithThemeAndLayout() {
        val activity = Start.launch() as MainActivity
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(R.style.Theme_Plan, info.themeResource)
        // No READ_PHONE_STATE grant is given here, so the current-connection line asks for it
        // instead of naming a radio.
        assertEquals("Right now · Allow phone status", text(activity, R.id.now))
        assertEquals("Start counting", text(activity, R.id.toggle))
    }

    @Test
    fun showsTheLast24HoursAndRefreshesEachSecond() {
        val ledger = Ledger(app)
        for (gen in listOf(Radio.G5, Radio.G4, Radio.G3, Radio.G2)) {
            // Each generation gets 5,430,000 ms ending now, which is 90.5 minutes and is shown
            // truncated as 1h 30m.
            ledger.add(gen, 5_430_000, ShadowSystem.currentTimeMillis())
        }
        val activity = Start.launch()
        // The 5G and 4G views show bare durations, while the 3G and 2G views carry their
        // generation in the text.
        assertEquals("1h 30m", text(activity, R.id.five))
        assertEquals("1h 30m", text(activity, R.id.four))
        assertEquals("3G 1h 30m", text(activity, R.id.three))
        assertEquals("2G 1h 30m", text(activity, R.id.two))
        ledger.add(Radio.G4, 60_000, ShadowSystem.currentTimeMillis())
        idle(1)
        // Another 60,000 ms makes 4G 5,490,000 ms, or 91.5 minutes, which shows after the next
        // one-second refresh as 1h 31m.
        assertEquals("1h 31m", text(activity, R.id.four))
    }

    @Test
    fun rightNowNamesTheConnection() {
        grant()
        network(TRANSPORT_CELLULAR, type = NETWORK_TYPE_LTE)
        val activity = Start.launch()
        assertEquals("Right now · 4G", text(activity, R.id.now))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setTelephonyDisplayInfo(
            ShadowTelephonyManager.createTelephonyDisplayInfo(
                NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA
            )
        )
        // Running the looper delivers the display-info change, and the NR NSA override turns an
        // LTE data type into 5G.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Right now · 5G", text(activity, R.id.now))
        network(TRANSPORT_WIFI)
        // The switch to Wi-Fi is checked after a one-second idle, which lets the periodic refresh
        // pick it up.
        idle(1)
        assertEquals("Right now · Wi-Fi", text(activity, R.id.now))
    }

    @Test
    fun startCountingAsksForPermissionThenStartsTheService() {
        val activity = Start.launch()
        activity.findViewById<TextView>(R.id.toggle).performClick()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS), asked)
        // Without the grant, the click only requests both permissions and starts no service. The
        // second click, after the grant, sends the start intent.
        assertNull(shadowOf(app).nextStartedService)
        grant()
        activity.findViewById<TextView>(R.id.toggle).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(HourService::class.java.name, intent.component!!.className)
        // Building the service from that intent and running a start command is expected to put it
        // in the foreground with a notification.
        val service = Robolectric.buildService(HourService::class.java, intent).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        idle(1)
        assertEquals("Stop counting", text(activity, R.id.toggle))
    }

    @Test
    fun stopCountingStopsTheService() {
        grant()
        // Creating the service first puts the activity in its counting state, so the click stops
        // the service instead of starting it.
        val service = Robolectric.buildService(HourService::class.java).create()
        val activity = Start.launch()
        activity.findViewById<TextView>(R.id.toggle).performClick()
        assertEquals(HourService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // The label changes only on the refresh after destroy, hence the one-second idle.
        idle(1)
        assertEquals("Start counting", text(activity, R.id.toggle))
    }

    @Test
    fun privacyOpensThePrivacyPage() {
        val activity = Start.launch()
        activity.findViewById<TextView>(R.id.privacy).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app-site.example/privacy", intent.dataString)
    }
}

/*
 * Checks how Radio.read turns the active network's transports, the data network type and an
 * optional TelephonyDisplayInfo into one Radio value. Each test grants READ_PHONE_STATE first and
 * sets the connection with network. A null display info leaves the transports and data type to
 * decide.
 */
package com.pelvetor.plan

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager.NETWORK_TYPE_LTE
import android.telephony.TelephonyManager.NETWORK_TYPE_UMTS
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTelephonyManager

@RunWith(RobolectricTestRunner::class)
class RadioTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)

    @Test
    fun noActiveNetworkIsNone() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(Radio.NONE, Radio.read(app, null))
    }

    @Test
    fun ethernetWithoutCellularIsWifi() {
        network(TRANSPORT_ETHERNET, type = NETWORK_TYPE_LTE)
        // Ethernet with no cellular transport counts as WIFI, and the LTE data type set alongside
        // it has no effect on the result.
        assertEquals(Radio.WIFI, Radio.read(app, null))
    }

    @Test
    fun wifiWithCellularGoesOnToTheRadio() {
        network(TRANSPORT_WIFI, TRANSPORT_CELLULAR, type = NETWORK_TYPE_UMTS)
        // Wi-Fi alongside cellular does not count as WIFI, so the UMTS data type decides and gives
        // G3.
        assertEquals(Radio.G3, Radio.read(app, null))
    }

    @Test
    fun overrideComesBeforeDataNetworkType() {
        network(TRANSPORT_CELLULAR, type = NETWORK_TYPE_LTE)
        val display = ShadowTelephonyManager.createTelephonyDisplayInfo(
            NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
        ) as TelephonyDisplayInfo
        // Both the NR advanced and the NR NSA mmWave overrides give G5, although the data type is
        // LTE.
        assertEquals(Radio.G5, Radio.read(app, display))
        // The mmWave override constant is deprecated in the SDK, hence the suppression.
        @Suppress("DEPRECATION")
        val mmWave = ShadowTelephonyManager.createTelephonyDisplayInfo(
            NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE
        ) as TelephonyDisplayInfo
        assertEquals(Radio.G5, Radio.read(app, mmWave))
    }

    @Test
    fun unlistedTypeIsFourGOnlyOnCellular() {
        network(TRANSPORT_CELLULAR)
        // network defaults the type to NETWORK_TYPE_UNKNOWN. On cellular that gives G4, but with
        // only a VPN transport it gives NONE.
        assertEquals(Radio.G4, Radio.read(app, null))
        network(TRANSPORT_VPN)
        assertEquals(Radio.NONE, Radio.read(app, null))
    }
}

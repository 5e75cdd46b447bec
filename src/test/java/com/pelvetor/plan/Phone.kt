package com.pelvetor.plan

import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.TelephonyManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

// Sets what the phone reports: the active network's transports and the radio's data network type.
fun network(vararg transports: Int, type: Int = TelephonyManager.NETWORK_TYPE_UNKNOWN) {
    val app = RuntimeEnvironment.getApplication()
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    transports.forEach { shadowOf(caps).addTransportType(it) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(type)
}

// Lets the clock run on and the main looper run what falls due.
fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

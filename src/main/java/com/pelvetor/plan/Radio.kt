/*
 * Classifies the active network into one of six string constants, which serve both as Ledger keys
 * and as input to label. Checks run in order. No active network or capabilities gives NONE. Wi-Fi
 * or Ethernet without cellular gives WIFI. A 5G display override gives G5. Otherwise
 * dataNetworkType is mapped to a generation. An unmapped type on a cellular network falls back to
 * G4.
 */
package com.pelvetor.plan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

// Reads the current connection.
object Radio {
    /**
     * These strings are stored in the ledger's JSON and compared in inLast, so changing a value
     * would leave old spans unmatched.
     */
    const val NONE = "none"
    const val WIFI = "wifi"
    const val G2 = "2g"
    const val G3 = "3g"
    const val G4 = "4g"
    const val G5 = "5g"

    fun read(context: Context, display: TelephonyDisplayInfo?): String {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // NONE here is dropped by Ledger.add, so time without a network is not counted.
        val active = cm.activeNetwork ?: return NONE
        val caps = cm.getNetworkCapabilities(active) ?: return NONE
        val wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val ethernet = caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        // A network can carry several transports, so cellular is read separately and checked
        // below.
        val cellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Wi-Fi or Ethernet without cellular counts as Wi-Fi.
        if ((wifi || ethernet) && !cellular) return WIFI

        // From here down concerns the cellular radio specifically.
        if (display != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Under NR_NSA dataNetworkType reports LTE while the status bar shows 5G, so the
            // override is checked first. NR_NSA_MMWAVE and NR_ADVANCED also count as 5G.
            val t = display.overrideNetworkType
            @Suppress("DEPRECATION")
            if (t == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA ||
                t == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE ||
                t == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED
            ) return G5
        }

        // Reading dataNetworkType needs READ_PHONE_STATE. MainActivity calls read only once that
        // permission is granted.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        @Suppress("DEPRECATION")
        return when (tm.dataNetworkType) {
            // Standalone 5G reports NR directly, with no display override needed.
            TelephonyManager.NETWORK_TYPE_NR -> G5
            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN -> G4   // Wi-Fi Calling
            // UMTS, HSPA-family, EVDO, eHRPD and TD-SCDMA types all count as 3G.
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA -> G3
            // EDGE, GPRS, CDMA, 1xRTT, iDEN and GSM all count as 2G.
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM -> G2
            else -> if (cellular) G4 else NONE
        }
    }

    /**
     * The else branch covers NONE and any string that is not one of the constants.
     */
    fun label(gen: String): String = when (gen) {
        G5 -> "5G"
        G4 -> "4G"
        G3 -> "3G"
        G2 -> "2G"
        WIFI -> "Wi-Fi"
        else -> "No mobile network"
    }
}

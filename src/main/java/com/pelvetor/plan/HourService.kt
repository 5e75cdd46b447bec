/*
 * Runs as a foreground service that, once a second on the main thread, classifies the connection
 * with Radio.read and adds the time since the previous tick to the Ledger. After each tick it
 * refreshes its ongoing notification with the 24-hour 5G and 4G totals. On Android 11 and later a
 * telephony listener keeps the latest TelephonyDisplayInfo so the classification can see 5G
 * display overrides. The companion's active flag is true from onCreate until onDestroy. onDestroy
 * must remove the tick and unregister the listener, or ticks would keep writing after the service
 * stopped.
 */
package com.pelvetor.plan

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager

// Samples the connection every second and adds elapsed time to the ledger.
// Gaps over 15 s (sleep, process death) are dropped instead of logged.
class HourService : Service() {

    /**
     * Main-looper handler: the tick runs on the main thread, which is also where the Android 12+
     * callback is delivered through mainExecutor.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, because the service has no usable context while its fields are initialized, and Ledger
     * reads SharedPreferences from it.
     */
    private val ledger by lazy { Ledger(this) }
    /**
     * Stays null until the first display callback, and always below Android 11; Radio.read then
     * relies on dataNetworkType alone.
     */
    private var display: TelephonyDisplayInfo? = null
    private var callback: TelephonyCallback? = null
    private var listener: PhoneStateListener? = null
    /**
     * Set when the instance is built, so the first tick measures only the few milliseconds since
     * onCreate, and a restarted service never spans the downtime.
     */
    private var lastTick = System.currentTimeMillis()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        active = true
        listen()
        // Must run promptly after startForegroundService, so it happens here before the first
        // tick.
        startInForeground(Radio.read(this, display))
        handler.post(tick)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start only re-posts the notification. START_STICKY asks the system to recreate
        // the service after it is killed.
        startInForeground(Radio.read(this, display))
        return START_STICKY
    }

    override fun onDestroy() {
        active = false
        handler.removeCallbacks(tick)
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callback?.let { tm.unregisterTelephonyCallback(it) }
        } else {
            listener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
        super.onDestroy()
    }

    private val tick = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Measured rather than assumed to be 1000, because postDelayed can drift. Example:
            // after 60 s of sleep elapsed is 60000, which is outside the range and skipped. A
            // clock set backwards gives elapsed ≤ 0, which is skipped too.
            val elapsed = now - lastTick
            // Advances even when the sample is skipped, so the next tick measures about 1000 ms
            // again.
            lastTick = now
            // 1..15000: gaps from sleep or process death are not counted.
            if (elapsed in 1..15000) {
                // The whole interval is credited to the generation read now, not to the one seen
                // at the previous tick.
                ledger.add(Radio.read(this@HourService, display), elapsed, now)
            }
            // Refreshed on every tick, counted or not.
            updateNotification(Radio.read(this@HourService, display))
            handler.postDelayed(this, 1000)
        }
    }

    private fun listen() {
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cb = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
                override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) { display = info }
            }
            callback = cb
            tm.registerTelephonyCallback(mainExecutor, cb)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            listener = object : PhoneStateListener() {
                override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) { display = info }
            }
            tm.listen(listener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        }
    }

    private fun startInForeground(gen: String) {
        val note = buildNotification(gen)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Id 1 is shared with updateNotification, so notify replaces this same foreground
            // notification.
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1, note)
        }
    }

    private fun updateNotification(gen: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(1, buildNotification(gen))
    }

    private fun buildNotification(gen: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Called on every build. Creating a channel whose id already exists does not create a
        // second one.
        nm.createNotificationChannel(
            NotificationChannel("hours", "5G and 4G hours", NotificationManager.IMPORTANCE_LOW)
        )
        // Each call parses the whole stored ledger, so every build reads it twice.
        val five = ledger.inLast(Radio.G5, DAY)
        val four = ledger.inLast(Radio.G4, DAY)
        return Notification.Builder(this, "hours")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Now ${Radio.label(gen)}")
            .setContentText("Last 24 hours · 5G ${format(five)} · 4G ${format(four)}")
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val DAY = 24L * 60 * 60 * 1000
        /**
         * Volatile so a write from the service is visible to whichever thread reads it next, such
         * as MainActivity's paint.
         */
        @Volatile var active = false

        fun format(ms: Long): String {
            // Seconds are truncated. Example: 3,725,000 ms → 62 minutes → "1h 02m".
            val minutes = ms / 60000
            return "${minutes / 60}h ${(minutes % 60).toString().padStart(2, '0')}m"
        }
    }
}

/*
 * Shows the current connection and the last 24 hours per generation from the Ledger, plus a button
 * that starts or stops HourService. From onStart to onStop it repaints every second. If
 * phone-state permission is granted, it also listens for display info and repaints on each change,
 * so a 5G override shows at once. The first tap without permission only requests permissions. The
 * result handler then registers the listener but does not start the service, so a second tap is
 * needed.
 */
package com.pelvetor.plan

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Main-looper handler, so refresh and paint touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, for the same reason as in the service: the activity's context is not ready while
     * fields are initialized.
     */
    private val ledger by lazy { Ledger(this) }
    /**
     * Null until the first callback. Reset only by a new callback, not in unlisten.
     */
    private var display: TelephonyDisplayInfo? = null
    private var callback: TelephonyCallback? = null
    private var listener: PhoneStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.toggle).setOnClickListener { toggle() }
        findViewById<TextView>(R.id.privacy).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy")))
        }
        // Paints once right away. The repeating refresh starts only in onStart.
        paint()
    }

    override fun onStart() {
        super.onStart()
        listen()
        // Starts the one-second repaint loop, which runs until onStop removes it.
        handler.post(refresh)
    }

    override fun onStop() {
        // Stops the loop and the telephony listener, so nothing repaints while the activity is
        // hidden.
        handler.removeCallbacks(refresh)
        unlisten()
        super.onStop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, results: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Code 1 matches the request in toggle. Only READ_PHONE_STATE is checked, so a denied
        // notification permission does not stop listening.
        if (requestCode == 1 && hasPhonePermission()) listen()
        paint()
    }

    private val refresh = object : Runnable {
        override fun run() {
            paint()
            handler.postDelayed(this, 1000)
        }
    }

    private fun toggle() {
        if (!hasPhonePermission()) {
            // Phone state is always requested. POST_NOTIFICATIONS is added only on Android 13 and
            // later.
            val perms = buildList {
                add(Manifest.permission.READ_PHONE_STATE)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            ActivityCompat.requestPermissions(this, perms.toTypedArray(), 1)
            // Returns without starting the service. The user must tap again once permission is
            // granted.
            return
        }
        val intent = Intent(this, HourService::class.java)
        // HourService sets active in its own onCreate, so the label may keep its old text for a
        // moment. The one-second refresh picks up the change.
        if (HourService.active) stopService(intent)
        else ContextCompat.startForegroundService(this, intent)
        paint()
    }

    private fun hasPhonePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    private fun listen() {
        // Guards against double registration, since both onStart and the permission result call
        // listen.
        if (!hasPhonePermission() || callback != null || listener != null) return
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cb = object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
                override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                    display = info
                    paint()
                }
            }
            callback = cb
            // The callback repaints on each display change, between the one-second refreshes.
            tm.registerTelephonyCallback(mainExecutor, cb)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            listener = object : PhoneStateListener() {
                override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                    display = info
                    paint()
                }
            }
            tm.listen(listener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED)
        }
    }

    private fun unlisten() {
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> callback?.let {
                tm.unregisterTelephonyCallback(it)
            }
            else -> listener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
        // Cleared so the next onStart can register again past the guard in listen.
        callback = null
        listener = null
    }

    private fun paint() {
        // Without permission Radio.read is not called at all and the state is NONE.
        val now = if (hasPhonePermission()) Radio.read(this, display) else Radio.NONE
        // Each inLast parses the stored ledger, so every paint reads it four times.
        val five = HourService.format(ledger.inLast(Radio.G5, HourService.DAY))
        val four = HourService.format(ledger.inLast(Radio.G4, HourService.DAY))
        val three = HourService.format(ledger.inLast(Radio.G3, HourService.DAY))
        val two = HourService.format(ledger.inLast(Radio.G2, HourService.DAY))
        findViewById<TextView>(R.id.now).text =
            "Right now · " + if (hasPhonePermission()) Radio.label(now) else "Allow phone status"
        findViewById<TextView>(R.id.five).text = five
        findViewById<TextView>(R.id.four).text = four
        findViewById<TextView>(R.id.three).text = "3G $three"
        findViewById<TextView>(R.id.two).text = "2G $two"
        // Reflects the service's active flag rather than anything this activity tracks.
        findViewById<Button>(R.id.toggle).text =
            if (HourService.active) "Stop counting" else "Start counting"
    }
}

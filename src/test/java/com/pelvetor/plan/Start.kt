package com.pelvetor.plan

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start. Android's launcher starts the app; here Robolectric is the host, and this class does
 * the launcher's part and prints what the screen shows. Run by the README's run command, not by
 * the default test run, and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        texts(launch().window.decorView).forEach(::println)
    }

    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        // The launch intent names the manifest's MAIN/LAUNCHER activity, created up to resumed.
        fun launch(): Activity {
            val app = RuntimeEnvironment.getApplication()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get()
        }
    }
}

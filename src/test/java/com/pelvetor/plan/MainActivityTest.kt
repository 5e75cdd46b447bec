package com.pelvetor.plan

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun text(activity: android.app.Activity, id: Int) =
        activity.findViewById<TextView>(id).text.toString()

    @Test
    fun launcherOpensMainActivityWithThemeAndLayout() {
        val activity = Start.launch() as MainActivity
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(R.style.Theme_Plan, info.themeResource)
        assertEquals("Right now · Allow phone status", text(activity, R.id.now))
        assertEquals("Start counting", text(activity, R.id.toggle))
    }
}

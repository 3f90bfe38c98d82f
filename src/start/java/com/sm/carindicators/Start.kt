/*
 * Boots the app in Robolectric and launches whichever activity the manifest names as launcher; the
 * !! calls end the run if there is none. It drains the main looper, then prints each laid-out list
 * row's two texts and whether the banner is visible. main runs this one test through JUnitCore,
 * prints any failure traces and exits with 0 on success or 1 otherwise.
 */
package com.sm.carindicators

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The start: Robolectric is the Android host. It resolves the launcher activity from the manifest,
 * starts it and prints what the screen shows. Run with `mvn -q test-compile exec:exec@start`.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Layout and posted work run only when the looper is drained; without this the list may
        // have no children yet.
        shadowOf(Looper.getMainLooper()).idle()
        val rows = activity.findViewById<ViewGroup>(R.id.rcView)
        // Only rows that are currently laid out are children, so this prints the visible rows, not
        // every adapter item.
        for (i in 0 until rows.childCount) {
            val row = rows.getChildAt(i)
            println("${row.findViewById<TextView>(R.id.textIndicator).text} | ${row.findViewById<TextView>(R.id.textIndicator2).text}")
        }
        println("Banner shown: ${activity.findViewById<View>(R.id.adView).visibility == View.VISIBLE}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

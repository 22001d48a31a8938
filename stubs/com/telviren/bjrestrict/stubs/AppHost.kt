/*
 * The app's start here (not part of the app): Robolectric, as the Android host, creates App and launches
 * MainActivity while StandInWeb serves stubs/sample, waits for the first data check that the screen
 * starts by itself, and prints what the screen shows. Run: mvn test -Dtest=AppHost
 */
package com.telviren.bjrestrict.stubs

import android.os.Looper
import android.widget.TextView
import com.telviren.bjrestrict.MainActivity
import com.telviren.bjrestrict.R
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        StandInWeb.serve(File("stubs/sample"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 30_000
        while (!activity.findViewById<TextView>(R.id.btn_check).isEnabled && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        for (id in listOf(R.id.label_today, R.id.numbers_today, R.id.label_tomorrow, R.id.numbers_tomorrow,
                R.id.period_line, R.id.source_note, R.id.status_line)) {
            println(activity.findViewById<TextView>(id).text)
        }
        StandInWeb.stop()
    }
}

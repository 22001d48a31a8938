/*
 * Binds the three widget providers to ids 1 to 3, then sends broadcasts to them or fires the
 * midnight alarm. Each test compares the views drawn for each id with what Restriction and
 * WidgetUpdater compute for today. It also checks which alarms are left scheduled. place() must
 * come first in each test so there are bound ids to draw. The shadows of AppWidgetManager and
 * AlarmManager are the shared state the helpers read from.
 */
package com.telviren.bjrestrict.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telviren.bjrestrict.MainActivity
import com.telviren.bjrestrict.R
import com.telviren.bjrestrict.Restriction
import com.telviren.bjrestrict.app
import com.telviren.bjrestrict.idle
import com.telviren.bjrestrict.net.UpdateReceiver
import com.telviren.bjrestrict.resIdOf
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** Jobs 14 and 15: the three widgets, the midnight alarm and the system broadcasts. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val today = Restriction.today()
    /**
     * The shadow manager lets the test install providers, bind ids and read back the views last
     * applied to an id.
     */
    private val mgr = shadowOf(AppWidgetManager.getInstance(app()))
    private val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))

    /** Places widgets 1 (4×2), 2 (2×2) and 3 (2×1) as the launcher binds them. */
    private fun place() {
        // The list order fixes the ids: the 4×2 provider gets 1, the 2×2 gets 2 and the 2×1 gets
        // 3.
        listOf(BJRestrictionWidgetProvider::class.java, WidgetProvider2x2::class.java, WidgetProvider2x1::class.java)
            .forEachIndexed { i, cls ->
                val provider = ComponentName(app(), cls)
                mgr.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
                mgr.bindAppWidgetId(i + 1, provider)
            }
    }

    private fun broadcast(action: String, receiver: Class<*>) {
        // setClass makes the intent explicit, so only the named receiver gets it.
        app().sendBroadcast(Intent(action).setClass(app(), receiver))
        idle()
    }

    /**
     * Matches each scheduled alarm by the class of its PendingIntent's saved intent, so update and
     * midnight alarms are counted apart.
     */
    private fun alarmsFor(receiver: Class<*>): List<ShadowAlarmManager.ScheduledAlarm> =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    private fun text(id: Int, view: Int) = mgr.getViewFor(id).findViewById<TextView>(view).text.toString()

    @Test
    fun updateDrawsEachWidgetWithItsOwnLayoutAndATapOpensTheApp() {
        place()
        // The update goes only to the 2×2 provider, yet all three ids are checked below, so one
        // update redraws every placed widget.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, WidgetProvider2x2::class.java)
        val full = Restriction.bigLineText(today, "今日")
        assertEquals(full, text(1, R.id.numbers_today))
        assertEquals(Restriction.bigLineText(today.plusDays(1), "明日"), text(1, R.id.numbers_tomorrow))
        assertEquals(full, text(2, R.id.numbers))
        assertEquals(WidgetUpdater.watermark22Of(today), resIdOf(mgr.getViewFor(2).findViewById<ImageView>(R.id.watermark).drawable))
        // The 2×1 widget drops the "今日" prefix only when bigLineIsText(today) holds; otherwise it
        // shows the same text as the others.
        assertEquals(if (Restriction.bigLineIsText(today)) full.removePrefix("今日") else full, text(3, R.id.numbers))
        assertNull(mgr.getViewFor(3).findViewById<View>(R.id.watermark))
        mgr.getViewFor(3).findViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
    }

    @Test
    fun midnightAlarmRedrawsTheWidgetsAndArmsTheNextOne() {
        place()
        BJRestrictionWidgetProvider.scheduleNextMidnight(app())
        // single() also asserts that exactly one midnight alarm was armed.
        alarms.fireAlarm(alarmsFor(MidnightAlarmReceiver::class.java).single())
        idle()
        assertEquals(Restriction.bigLineText(today, "今日"), text(2, R.id.numbers))
        // After firing, the one remaining midnight alarm must target the start of tomorrow in the
        // Asia/Shanghai zone.
        val midnight = today.plusDays(1).atStartOfDay(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli()
        assertEquals(midnight, alarmsFor(MidnightAlarmReceiver::class.java).single().triggerAtMs)
    }

    @Test
    fun bootRearmsTheDataCheckAndATimeZoneChangeOnlyRedraws() {
        place()
        // A time zone change sent to the 2×1 provider still redraws widget 1, but schedules no
        // UpdateReceiver alarm.
        broadcast(Intent.ACTION_TIMEZONE_CHANGED, WidgetProvider2x1::class.java)
        assertEquals(Restriction.bigLineText(today, "今日"), text(1, R.id.numbers_today))
        assertEquals(0, alarmsFor(UpdateReceiver::class.java).size)
        // Boot must arm exactly one data-check alarm and one midnight alarm.
        broadcast(Intent.ACTION_BOOT_COMPLETED, BJRestrictionWidgetProvider::class.java)
        assertEquals(1, alarmsFor(UpdateReceiver::class.java).size)
        assertEquals(1, alarmsFor(MidnightAlarmReceiver::class.java).size)
    }

    @Test
    @Config(qualifiers = "night")
    fun nightLightsAreTheDarkVariants() {
        place()
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, BJRestrictionWidgetProvider::class.java)
        val dark = WidgetUpdater.lightResFor(today, true)
        assertEquals(dark, resIdOf(mgr.getViewFor(1).findViewById<View>(R.id.light_today).background))
        assertEquals(dark, resIdOf(mgr.getViewFor(3).findViewById<View>(R.id.status_light).background))
    }
}

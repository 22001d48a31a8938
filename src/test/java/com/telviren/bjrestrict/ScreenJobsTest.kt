package com.telviren.bjrestrict

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import com.telviren.bjrestrict.data.OfficialData
import com.telviren.bjrestrict.net.UpdateReceiver
import com.telviren.bjrestrict.net.UpdateScheduler
import com.telviren.bjrestrict.stubs.StandInWeb
import com.telviren.bjrestrict.widget.BJRestrictionWidgetProvider
import com.telviren.bjrestrict.widget.WidgetProvider2x1
import com.telviren.bjrestrict.widget.WidgetProvider2x2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** Jobs 7, 9, 10, 11 and 12 on MainActivity's own code. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val day = 24 * 3600 * 1000L

    @After
    fun stop() = StandInWeb.stop()

    private fun lastCheck(at: Long) =
        app().getSharedPreferences("official_data", 0).edit().putLong("last_check_at", at).commit()

    @Test
    fun openingTheScreenChecksDataOnlyWhenTheLastCheckIsThreeDaysOld() {
        serve(emptyMap())
        for ((ago, starts) in listOf(null to true, 4 * day to true, day to false)) {
            ago?.let { lastCheck(System.currentTimeMillis() - it) }
            shadowOf(app()).clearBroadcastIntents()
            val a = launch()
            val sent = shadowOf(app()).broadcastIntents.any { it.action == UpdateScheduler.ACTION_CHECK }
            assertEquals("$ago", starts, sent)
            awaitMain { a.findViewById<Button>(R.id.btn_check).isEnabled }
        }
    }

    @Test
    fun thirtyDayAlarmFollowsTheLastCheck() {
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))
        val last = System.currentTimeMillis() - 10 * day
        lastCheck(last)
        UpdateScheduler.schedule(app())
        UpdateScheduler.schedule(app())
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(UpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertEquals(last + 30 * day, alarm.triggerAtMs)
        lastCheck(System.currentTimeMillis() - 40 * day)
        UpdateScheduler.schedule(app())
        val due = alarms.scheduledAlarms.single().triggerAtMs - System.currentTimeMillis()
        assertTrue("$due", due in 50_000..60_000)
    }

    @Test
    fun returningToTheScreenShowsDataRefreshedMeanwhile() {
        OfficialData.markChecked(app(), null)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen.pause().stop()
        val start = Restriction.periodFor(Restriction.today())!!.start.minusWeeks(1)
        OfficialData.saveRotation(app(), start, start.plusDays(90), "test")
        screen.restart().resume()
        val p = Restriction.periodFor(Restriction.today())!!
        assertTrue(screen.get().text(R.id.period_line).startsWith("当前执行期：${p.start.format(Restriction.DATE_FORMAT_CN)} 至"))
    }

    @Test
    fun noticeAndSiteOpenInTheBrowser() {
        OfficialData.markChecked(app(), null)
        val a = launch()
        a.findViewById<View>(R.id.btn_notice).performClick()
        assertEquals("https://www.beijing.gov.cn/zhengce/zhengcefagui/202603/t20260323_4564097.html",
            shadowOf(app()).nextStartedActivity.dataString)
        a.findViewById<View>(R.id.btn_site).performClick()
        assertEquals("https://jtgl.beijing.gov.cn/", shadowOf(app()).nextStartedActivity.dataString)
    }

    @Test
    fun pinButtonsAskForTheirOwnProviderOrExplainManualAdding() {
        OfficialData.markChecked(app(), null)
        val mgr = AppWidgetManager.getInstance(app())
        val a = launch()
        shadowOf(mgr).setRequestPinAppWidgetSupported(true)
        for ((button, provider) in listOf(R.id.btn_pin_2x1 to WidgetProvider2x1::class.java,
                R.id.btn_pin_2x2 to WidgetProvider2x2::class.java, R.id.btn_pin_4x2 to BJRestrictionWidgetProvider::class.java)) {
            a.findViewById<View>(button).performClick()
            assertEquals(1, mgr.getAppWidgetIds(ComponentName(app(), provider)).size)
            assertEquals("已请求添加，请在桌面确认", ShadowToast.getTextOfLatestToast())
        }
        shadowOf(mgr).setRequestPinAppWidgetSupported(false)
        a.findViewById<View>(R.id.btn_pin_2x1).performClick()
        assertEquals("添加桌面卡片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun batteryRowAndOneTimeHintWhileRestricted() {
        OfficialData.markChecked(app(), null)
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.battery_row).visibility)
        assertEquals("后台运行受限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        launch()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        a.findViewById<View>(R.id.btn_battery).performClick()
        val request = shadowOf(app()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        assertEquals(Uri.parse("package:com.telviren.bjrestrict"), request.data)
    }

    @Test
    fun exemptAppShowsNoBatteryRowOrHint() {
        OfficialData.markChecked(app(), null)
        shadowOf(app().getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app().packageName, true)
        assertEquals(View.GONE, launch().findViewById<View>(R.id.battery_row).visibility)
        assertEquals(0, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun cloneLineOnlyForANonZeroUser() {
        OfficialData.markChecked(app(), null)
        ShadowProcess.setUid(10123)
        assertEquals(View.GONE, launch().findViewById<View>(R.id.clone_line).visibility)
        ShadowProcess.setUid(1010123)
        assertEquals(View.VISIBLE, launch().findViewById<View>(R.id.clone_line).visibility)
    }
}

package com.telviren.bjrestrict

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.telviren.bjrestrict.data.OfficialData
import com.telviren.bjrestrict.widget.BJRestrictionWidgetProvider
import com.telviren.bjrestrict.widget.WidgetUpdater
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 1-5: the app's start and what the screen shows, and R.java against the packaged resources. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val today = Restriction.today()

    @Test
    fun appStartLoadsStoredDataAndRedrawsWidgets() {
        val ctx = app() as App
        val monday = today.with(DayOfWeek.MONDAY)
        OfficialData.saveRotation(ctx, monday, monday.plusDays(90), "test")
        val mgr = shadowOf(AppWidgetManager.getInstance(ctx))
        val provider = ComponentName(ctx, BJRestrictionWidgetProvider::class.java)
        mgr.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        mgr.bindAppWidgetId(7, provider)
        ctx.onCreate()
        assertEquals(monday, Restriction.externalAnchorStart)
        assertEquals(Restriction.bigLineText(today, "今日"), mgr.getViewFor(7).findViewById<TextView>(R.id.numbers_today).text)
    }

    @Test
    fun screenShowsCardPeriodSourceAndNeverCheckedStatus() {
        // Read after onCreate, before onStart starts the first data check.
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        val tomorrow = today.plusDays(1)
        assertEquals(Restriction.bigLineText(today, "今日"), a.text(R.id.numbers_today))
        assertEquals(Restriction.bigLineText(tomorrow, "明日"), a.text(R.id.numbers_tomorrow))
        assertEquals(WidgetUpdater.lightResFor(today, false), resIdOf(a.findViewById<View>(R.id.light_today).background))
        assertEquals(WidgetUpdater.lightResFor(tomorrow, false), resIdOf(a.findViewById<View>(R.id.light_tomorrow).background))
        assertEquals(WidgetUpdater.watermark4x2Of(today), resIdOf(a.findViewById<ImageView>(R.id.watermark_full).drawable))
        assertEquals(R.drawable.widget_card, resIdOf(a.findViewById<View>(R.id.brief_card).background))
        val p = Restriction.periodFor(today)!!
        assertEquals("当前执行期：${p.start.format(Restriction.DATE_FORMAT_CN)} 至 " +
            "${p.endExclusive.minusDays(1).format(Restriction.DATE_FORMAT_CN)}，" +
            (if (p.official) "官方公布" else "按轮换规律推算，以交管局通告为准"), a.text(R.id.period_line))
        assertTrue(a.text(R.id.source_note).startsWith("${today.year} 年依据：2026 年第 5 号轮换通告"))
        assertEquals("尚未检查数据 · App 4.0（22）", a.text(R.id.status_line))
    }

    @Test
    fun periodNotYetPublishedShowsPendingAndAmberLight() {
        val next = today.with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        OfficialData.saveRotation(app(), next, next.plusDays(90), "test")
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals("当前轮换安排待官方公布，请以交管局通告为准", a.text(R.id.period_line))
        val weekday = today.dayOfWeek.value <= 5 && today !in Restriction.allHolidays()
        if (weekday) {
            assertEquals("今日待公布", a.text(R.id.numbers_today))
            assertEquals(R.drawable.light_amber, resIdOf(a.findViewById<View>(R.id.light_today).background))
        }
    }

    @Test
    fun failedCheckShowsTimeAndReason() {
        OfficialData.markChecked(app(), "轮换期抓取失败：HTTP 404")
        val status = launch().text(R.id.status_line)
        assertTrue(status, status.matches(Regex("数据检查失败 \\d\\d-\\d\\d \\d\\d:\\d\\d：轮换期抓取失败：HTTP 404 · App 4.0（22）")))
    }

    @Test
    @Config(qualifiers = "night")
    fun nightUsesDarkCardLightsAndLightText() {
        OfficialData.markChecked(app(), null)
        val a = launch()
        assertEquals(R.drawable.widget_card_dark, resIdOf(a.findViewById<View>(R.id.brief_card).background))
        assertEquals(WidgetUpdater.lightResFor(today, true), resIdOf(a.findViewById<View>(R.id.light_today).background))
        assertEquals(app().getColor(R.color.widget_text_primary), a.findViewById<TextView>(R.id.numbers_today).currentTextColor)
        assertEquals(0xFFFFFFFF.toInt(), a.findViewById<TextView>(R.id.numbers_today).currentTextColor)
    }

    @Test
    fun everyFieldOfRNamesThatResourceInTheApk() {
        val res = app().resources
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            assertEquals(type.simpleName + "/" + field.name, res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id))
        }
    }
}

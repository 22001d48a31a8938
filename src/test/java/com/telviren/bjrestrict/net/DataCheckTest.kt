package com.telviren.bjrestrict.net

import android.widget.Button
import com.telviren.bjrestrict.R
import com.telviren.bjrestrict.Restriction
import com.telviren.bjrestrict.app
import com.telviren.bjrestrict.awaitMain
import com.telviren.bjrestrict.data.OfficialData
import com.telviren.bjrestrict.launch
import com.telviren.bjrestrict.officialSite
import com.telviren.bjrestrict.serve
import com.telviren.bjrestrict.stubs.StandInWeb
import com.telviren.bjrestrict.text
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: the data check through the stand-in sites, and the parsing rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class DataCheckTest {
    private val today = Restriction.today()
    private val year = RestrictionYears.current()
    private val monday = today.with(DayOfWeek.MONDAY)
    private val site = officialSite(monday, monday.plusDays(90), year,
        "元旦：1月1日至3日放假。另：${today.monthValue}月${today.dayOfMonth}日放假。")

    @After
    fun stop() = StandInWeb.stop()

    @Test
    fun checkButtonStoresOfficialDataAndRerendersTheScreen() {
        serve(site)
        OfficialData.markChecked(app(), null)
        val a = launch()
        val button = a.findViewById<Button>(R.id.btn_check)
        button.performClick()
        assertFalse(button.isEnabled)
        assertTrue(a.text(R.id.status_line).startsWith("正在检查数据…"))
        awaitMain { button.isEnabled }
        assertEquals(monday, OfficialData.rotation(app())!!.start)
        assertTrue(today in OfficialData.holidays(app(), year))
        assertTrue(a.text(R.id.period_line).startsWith("当前执行期：${monday.format(Restriction.DATE_FORMAT_CN)} 至"))
        assertEquals("今日不限行", a.text(R.id.numbers_today))
        assertTrue(a.text(R.id.status_line).startsWith("数据已于 "))
    }

    @Test
    fun missingListPageShowsTheFailureAndItsReason() {
        serve(site - "www.beijing.gov.cn/fuwu/bmfw/bmzt/whts/xxwh/index.html")
        val a = launch()   // never checked: the screen starts the check itself
        awaitMain { a.findViewById<Button>(R.id.btn_check).isEnabled }
        assertTrue(a.text(R.id.status_line).startsWith("数据检查失败 "))
        assertTrue(a.text(R.id.status_line).contains("轮换期抓取失败：HTTP 404"))
        assertNull(OfficialData.rotation(app()))
        assertTrue(today in OfficialData.holidays(app(), year))
    }

    @Test
    fun holidayRules() {
        fun d(m: Int, day: Int) = LocalDate.of(2026, m, day)
        // bracketed notes, a range across a month end and one across the year end
        assertEquals((0L..5).map { d(4, 30).plusDays(it) }.toSet(),
            OfficialParsers.parseHolidays("劳动节：4月30日（周四）至5日（周二）放假调休", 2026))
        assertEquals(setOf(d(12, 31), LocalDate.of(2027, 1, 1), LocalDate.of(2027, 1, 2)),
            OfficialParsers.parseHolidays("12月31日至2日放假", 2026))
        assertEquals((0L..7).map { d(9, 29).plusDays(it) }.toSet(),
            OfficialParsers.parseHolidays("中秋节、国庆节：9月29日（周二）至10月6日（周二）放假调休", 2026))
        // too long ranges and impossible dates are dropped; a single day counts
        assertEquals(setOf(d(6, 19)), OfficialParsers.parseHolidays("1月1日至25日放假；2月30日放假；6月19日放假", 2026))
        val text = OfficialParsers.htmlToText("<style>p{}</style><script>x='5月1日放假'</script><p>6月9日放假</p>a<br/>b")
        assertEquals(setOf(d(6, 9)), OfficialParsers.parseHolidays(text, 2026))
        assertTrue(text.contains("a\nb"))
    }

    @Test
    fun listPageAndSearchRules() {
        assertEquals(LocalDate.of(2026, 9, 28) to LocalDate.of(2026, 12, 27), OfficialParsers.parseLatestRotationRange(
            "title=\"2026年9月28日至2026年12月27日限行车牌尾号\" title=\"2026年6月29日至2026年9月27日限行车牌尾号\""))
        assertNull(OfficialParsers.parseLatestRotationRange("title=\"2026年2月30日至2026年5月31日限行车牌尾号\""))
        val json = """{"searchVO":{"listVO":[{"title":"<em>2027</em>年<em>部分节假日安排</em>的通知","url":"https://a/1"},
            {"title":"2027年部分节假日安排","url":"https://a/2"},{"title":"2026年部分节假日安排","url":"/relative"}]}}"""
        assertEquals(mapOf(2027 to "https://a/1"), OfficialParsers.parseHolidayNoticeUrls(json))
        assertEquals(emptyMap<Int, String>(), OfficialParsers.parseHolidayNoticeUrls("not json"))
    }
}

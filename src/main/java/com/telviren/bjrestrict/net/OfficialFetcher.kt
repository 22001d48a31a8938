/*
 * Refreshes the stored rotation period and per-year holiday dates from official pages, then
 * records the outcome of the check. run drives two stages, each inside its own catch, so a failure
 * in one still lets the other run. Both stages fetch text through get, hand it to OfficialParsers
 * and persist through OfficialData, and every outcome message goes into parts.
 */
package com.telviren.bjrestrict.net

import android.content.Context
import com.telviren.bjrestrict.data.OfficialData
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek

/**
 * 从两处官方来源自动抓取真值：
 *  - 轮换期：北京市政府网站列表页（取最新一条轮换期，期首须为周一）
 *  - 节假日：中国政府网搜索"部分节假日安排的通知"（取目标年份通知链接后读正文）
 * 只取能严格验证的内容，否则整项放弃（失败安全）。
 */
object OfficialFetcher {

    // 轮换期列表页
    private const val BEIJING_ROTATION_LIST =
        "https://www.beijing.gov.cn/fuwu/bmfw/bmzt/whts/xxwh/"
    private const val GOV_HOLIDAY_SEARCH =
        "https://sousuo.www.gov.cn/search-gov/data?t=zhengcelibrary_gw" +
                "&q=%E9%83%A8%E5%88%86%E8%8A%82%E5%81%87%E6%97%A5%E5%AE%89%E6%8E%92%E7%9A%84%E9%80%9A%E7%9F%A5" +
                "&sort=time&sortType=1&searchfield=title&p=1&n=10"

    /**
     * The flags tell whether each stage wrote new data; note is every stage message joined with a
     * full-width semicolon.
     */
    data class Result(val rotationUpdated: Boolean, val holidaysUpdated: Boolean, val note: String)

    /**
     * Makes blocking HTTP calls, so it must run off the main thread; stage errors, Throwable
     * included, become messages instead of propagating.
     */
    fun run(context: Context): Result {
        val parts = mutableListOf<String>()
        var rotationUpdated = false
        var holidaysUpdated = false

        // 1) 轮换期
        try {
            val html = get(BEIJING_ROTATION_LIST)
            val latest = OfficialParsers.parseLatestRotationRange(html)
                ?: error("未在列表页找到轮换期条目")
            val (start, end) = latest
            // A start that is not a Monday is treated as a bad parse and ends this stage without
            // saving.
            check(start.dayOfWeek == DayOfWeek.MONDAY) {
                "解析出的期首日 $start 不是周一，丢弃"
            }
            val current = OfficialData.rotation(context)
            // Saves only when nothing is stored or the new start is strictly later; an equal or
            // earlier start, such as a page still listing the stored period, leaves the stored
            // period unchanged.
            if (current == null || start.isAfter(current.start)) {
                OfficialData.saveRotation(context, start, end, BEIJING_ROTATION_LIST)
                rotationUpdated = true
                parts += "轮换期更新至 $start ~ $end"
            } else {
                parts += "轮换期无变化（$start）"
            }
        } catch (e: Throwable) {
            parts += "轮换期抓取失败：${e.message}"
        }

        // 2) 节假日（分年）
        try {
            val notices = findHolidayNotices()
            // An empty result fails the whole holiday stage, so no year is cleared when the search
            // itself finds nothing.
            if (notices.isEmpty()) error("未检索到任何放假安排通知")
            // Covers the year from RestrictionYears.current() and the year after; each has its own
            // catch, so one year failing does not skip the other.
            for (year in listOf(RestrictionYears.current(), RestrictionYears.current() + 1)) {
                val url = notices[year]
                if (url == null) {
                    // 该年尚无官方通知：若之前保存过来源不明的旧数据，主动清除
                    if (OfficialData.holidays(context, year).isNotEmpty()) {
                        OfficialData.clearHolidays(context, year)
                        parts += "$year 年暂无通知，已清除来源不明的数据"
                    } else {
                        parts += "$year 年暂无通知"
                    }
                    continue
                }
                try {
                    val text = OfficialParsers.htmlToText(get(url))
                    val dates = OfficialParsers.parseHolidays(text, year)
                    // Fewer than three dates counts as a bad parse; the throw lands in the
                    // per-year catch and leaves that year's stored data untouched.
                    check(dates.size >= 3) { "解析到的放假日过少（${dates.size} 天）" }
                    val current = OfficialData.holidaysVerified(context, year, url)
                    // Saves only when the parsed dates differ from what holidaysVerified returns
                    // for this year and source.
                    if (dates != current) {
                        OfficialData.saveHolidays(context, year, dates, url)
                        holidaysUpdated = true
                        parts += "$year 年节假日更新 ${dates.size} 天"
                    } else {
                        parts += "$year 年节假日无变化"
                    }
                } catch (e: Throwable) {
                    parts += "$year 年节假日抓取失败：${e.message}"
                }
            }
            // 没有任何节假日相关结果时补一条说明
            if (!holidaysUpdated && parts.none { it.contains("节假日") }) {
                parts += "暂无目标年份的节假日通知"
            }
        } catch (e: Throwable) {
            parts += "节假日检索失败：${e.message}"
        }

        val note = parts.joinToString("；")
        // 有失败或解析过少时附带说明，否则传 null
        val hasProblem = parts.any { it.contains("失败") || it.contains("过少") }
        OfficialData.markChecked(context, if (hasProblem) note else null)
        return Result(rotationUpdated, holidaysUpdated, note)
    }

    private fun findHolidayNotices(): Map<Int, String> {
        val json = get(GOV_HOLIDAY_SEARCH)
        return OfficialParsers.parseHolidayNoticeUrls(json)
    }

    private fun get(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "GET"
        // Connect and read timeouts of 15 s and 20 s limit each request, and a timeout throws to
        // the calling stage.
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.instanceFollowRedirects = true
        c.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36"
        )
        c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
        return try {
            val code = c.responseCode
            // A status outside 2xx throws with its code, which the calling stage records; a
            // successful body is read whole as UTF-8.
            if (code !in 200..299) error("HTTP $code")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on error, so each fetch releases its connection.
            c.disconnect()
        }
    }
}

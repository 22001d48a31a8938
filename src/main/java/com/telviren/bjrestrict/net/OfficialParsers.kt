/*
 * Pulls dates and links out of official pages: a restriction rotation period from an HTML title,
 * holiday dates from plain text, and per-year holiday notice URLs from search-result JSON, plus a
 * tag stripper that turns HTML into such plain text. Every parser is stateless and reports bad
 * input as null, an empty result or a skipped match instead of throwing. parseHolidays scans the
 * text twice, once for ranges and once for single days, and merges both into one set, so
 * overlapping matches give no duplicate dates.
 */
package com.telviren.bjrestrict.net

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONObject

object OfficialParsers {
    /**
     * Six groups in order: start year, month, day, then end year, month, day; find keeps only the
     * first occurrence in the page.
     */
    private val yearsStartPattern =
        Regex("title=\"(\\d{4})年(\\d{1,2})月(\\d{1,2})日至(\\d{4})年(\\d{1,2})月(\\d{1,2})日限行车牌尾号"
        )
    /**
     * A range "M月D日至[M月]D日…放假" allows an optional bracketed note after each day. The lazy [^放]*? stops
     * at the first 放, so one match can't run on into the next item.
     */
    private val rangePattern = Regex("(\\d{1,2})月(\\d{1,2})日(?:[（(][^）)]*[）)])?\\s*至\\s*(?:(\\d{1,2})月)?(\\d{1,2})日(?:[（(][^）)]*[）)])?[^放]*?放假")
    /**
     * The end of a range with a written end month (e.g. "5月5日放假") also matches here; the shared
     * set absorbs the repeat.
     */
    private val singleDayPattern = Regex("(\\d{1,2})月(\\d{1,2})日(?:[（(][^）)]*[）)])?\\s*放假")

    /** Pair(start, end): 从 title 中的"YYYY年M月D日至YYYY年M月D日限行车牌尾号"解析轮换周期，解析失败返回 null。 */
    fun parseLatestRotationRange(html: String): Pair<LocalDate, LocalDate>? {
        // No title in the page gives null.
        val match = yearsStartPattern.find(html) ?: return null
        // The digit groups always parse, but LocalDate.of throws for dates such as 2月30日, and
        // runCatching turns that into null.
        return runCatching {
            val start = LocalDate.of(match.groupValues[1].toInt(), match.groupValues[2].toInt(), match.groupValues[3].toInt())
            val end = LocalDate.of(match.groupValues[4].toInt(), match.groupValues[5].toInt(), match.groupValues[6].toInt())
            start to end
        }.getOrNull()
    }

    /**
     * The year is applied to each start month; results keep insertion order, ranges first, then
     * single days.
     */
    fun parseHolidays(text: String, year: Int): Set<LocalDate> {
        val dates = linkedSetOf<LocalDate>()
        rangePattern.findAll(text).forEach { match ->
            val month = match.groupValues[1].toIntOrNull() ?: return@forEach
            val startDay = match.groupValues[2].toIntOrNull() ?: return@forEach
            val endMonth = match.groupValues[3].toIntOrNull()
            val endDay = match.groupValues[4].toIntOrNull() ?: return@forEach
            // An unmatched optional group 3 comes back as "", so endMonth becomes null rather than
            // failing the match.
            if (month !in 1..12 || startDay !in 1..31 || endDay !in 1..31) return@forEach

            val start = runCatching { LocalDate.of(year, month, startDay) }.getOrNull() ?: return@forEach
            // endDay < startDay：区间跨月（如"4月30日至5日"实为"4月30日至5月5日"），尝试归到下月
            val end = if (endMonth != null) {
                // 写明结束月份（如"9月29日至10月6日"）；月份更小时为跨年（如"12月31日至1月2日"）
                runCatching { LocalDate.of(if (endMonth < month) year + 1 else year, endMonth, endDay) }.getOrNull() ?: return@forEach
            } else if (endDay >= startDay) {
                // Same-month end; a day past the month's length (e.g. 2月10日至30日) gives null and
                // the match is skipped.
                runCatching { LocalDate.of(year, month, endDay) }.getOrNull()
            } else {
                // Example: "4月30日至5日" builds April 1, moves to May 1, then sets day 5, giving May
                // 5; a December start rolls into January of the next year.
                runCatching { LocalDate.of(year, month, 1).plusMonths(1).withDayOfMonth(endDay) }.getOrNull()
            } ?: return@forEach
            // Only possible with an explicit end month, e.g. "5月10日至5月3日".
            if (end.isBefore(start)) return@forEach
            // Whole days between the two ends, so an explicit end month counts in full. For
            // example, 4-30 to 5-05 gives 5.
            val spanDays = ChronoUnit.DAYS.between(start, end)
            // Matches spanning more than 20 days, such as "1月1日至2月28日" (58), add nothing.
            if (spanDays > 20) return@forEach
            // Both ends are included, so 4-30 to 5-05 adds six dates.
            var day = start
            while (!day.isAfter(end)) {
                dates.add(day)
                day = day.plusDays(1)
            }
        }
        singleDayPattern.findAll(text).forEach { match ->
            val month = match.groupValues[1].toIntOrNull() ?: return@forEach
            val day = match.groupValues[2].toIntOrNull() ?: return@forEach
            if (month !in 1..12 || day !in 1..31) return@forEach
            // Impossible dates are dropped silently.
            runCatching { LocalDate.of(year, month, day) }.getOrNull()?.let { dates.add(it) }
        }
        return dates
    }

    private val HOLIDAY_TITLE_RE = Regex("(\\d{4})年部分节假日安排")

    /**
     * 解析搜索结果 JSON，返回 年份 -> 通知页URL
     * 只收取"YYYY年部分节假日安排"标题，同一年份保留最先出现的结果
     */
    fun parseHolidayNoticeUrls(searchJson: String): Map<Int, String> {
        // Malformed JSON or a missing searchVO.listVO yields an empty map.
        val root = runCatching { JSONObject(searchJson) }.getOrNull() ?: return emptyMap()
        val listVO = root.optJSONObject("searchVO")?.optJSONArray("listVO") ?: return emptyMap()
        val map = mutableMapOf<Int, String>()
        for (i in 0 until listVO.length()) {
            val item = listVO.optJSONObject(i) ?: continue
            // Removes <em> tags, which would otherwise split the title text the year pattern must
            // match in one piece.
            val title = item.optString("title").replace("<em>", "").replace("</em>", "")
            val fullUrl = item.optString("url")
            // optString gives "" for a missing url, so entries without an absolute http(s) link
            // are skipped.
            if (!fullUrl.startsWith("http")) continue
            val yearMatch = HOLIDAY_TITLE_RE.find(title) ?: continue
            val year = yearMatch.groupValues[1].toIntOrNull() ?: continue
            map.putIfAbsent(year, fullUrl)
        }
        return map
    }

    /**
     * Script and style blocks go before the generic tag strip so their contents don't leak in, and
     * br and </p> become newlines first so line breaks survive; the final collapse leaves newlines
     * alone and decodes no entity besides &nbsp;.
     */
    fun htmlToText(html: String): String =
        html
            .replace(Regex("(?is)<script.*?</script>"), " ")
            .replace(Regex("(?is)<style.*?</style>"), " ")
            .replace(Regex("(?is)<br\\s*/?>"), "\n")
            .replace(Regex("(?is)</p>"), "\n")
            .replace(Regex("(?is)<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace("　", " ")
            .replace(Regex("[ \\t\\u00A0]+"), " ")
}

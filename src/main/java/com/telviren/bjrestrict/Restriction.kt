/*
 * Decides, for any date, whether weekday tail-number restriction applies and which two digits are
 * restricted. statusOn checks weekends first, then built-in and external holidays, and only then
 * asks periodFor for the 91-day period that contains the date. periodFor counts from the active
 * Monday anchor and rotates the anchor week's five pairs one step right for each elapsed period.
 * applyExternal can replace the anchor and add holidays. It also clears the cached anchor pairs,
 * so the next anchorPairs call recomputes them from the new anchor. Formatting helpers turn
 * statuses and dates into display text.
 */
package com.telviren.bjrestrict

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * 北京市小客车尾号限行日期与轮换规则（内置数据，可由外部数据覆盖）。
 *
 *  - 周一至周五按尾号对限行，每 91 天轮换一次。
 *  - 周六、周日及法定节假日不限行。
 *  - 锚点之前的日期返回 [DayStatus.ScheduleUnknown]。
 */
object Restriction {

    /** 北京时间固定区（不受系统时区设置影响）。 */
    private val BEIJING: ZoneId = ZoneId.of("Asia/Shanghai")

    /** 内置轮换周期起点（锚点，周一）。 */
    private val ANCHOR_START: LocalDate = LocalDate.of(2026, 3, 30)

    /** 基础尾号组合：起点周期的 [周一, 周二, 周三, 周四, 周五] 对应尾号对。 */
    private val ANCHOR_PAIRS: List<Pair<Int, Int>> =
        listOf(2 to 7, 3 to 8, 4 to 9, 5 to 0, 1 to 6)

    /** 轮换周期（天）。 */
    private const val PERIOD_DAYS = 91L

    // ---- 外部数据覆盖 ----

    /** 外部轮换周期起点（周一）；为 null 时使用内置锚点。 */
    @Volatile
    var externalAnchorStart: LocalDate? = null
        private set

    /** 外部节假日列表，与内置节假日一并判定。 */
    @Volatile
    var externalHolidays: Set<LocalDate> = emptySet()
        private set

    /**
     * 设置外部周期表。传 null 表示无外部起点（回退内置）；
     * holidays 为空表示只用内置节假日。
     */
    @Synchronized
    fun applyExternal(anchorStart: LocalDate?, holidays: Set<LocalDate> = emptySet()) {
        // 起点必须是周一，否则忽略本次设置。
        if (anchorStart != null && anchorStart.dayOfWeek != DayOfWeek.MONDAY) return
        // Reaching here means the start is null or a Monday; a non-Monday start has already
        // returned, leaving both the previous anchor and the previous external holidays in effect.
        externalAnchorStart = anchorStart
        externalHolidays = holidays
        // 起点变化后，清除缓存，让后续按新起点重算尾号对
        externalAnchorPairs = null
    }

    // ---- 起点周期的尾号对缓存：起点变化时重算 ----

    @Volatile private var externalAnchorPairs: List<Pair<Int, Int>>? = null

    /** 当前生效的周一锚点（外部数据优先，其次内置锚点）。 */
    private fun anchorStart(): LocalDate = externalAnchorStart ?: ANCHOR_START

    /** 当前锚点所在周期的尾号对（首次计算后缓存）。 */
    @Synchronized
    private fun anchorPairs(): List<Pair<Int, Int>> {
        // A cache hit returns the pairs already computed for the current anchor; applyExternal
        // resets this to null every time it runs.
        externalAnchorPairs?.let { return it }
        val start = anchorStart()
        // 起点距内置锚点的周期数（91 天一轮），不足一轮按 0 计算
        val k = ChronoUnit.DAYS.between(ANCHOR_START, start) / PERIOD_DAYS
        // Division truncates toward zero: a start 100 days after the built-in anchor gives k = 1,
        // and one 100 days before gives k = -1, which shiftRight treats as a left shift by one.
        val pairs = shiftRight(ANCHOR_PAIRS, k.toInt())
        // Because this is cached under the lock, the shift is computed once per anchor change.
        externalAnchorPairs = pairs
        return pairs
    }

    /** 把循环表往后移 n 项（从末尾补到头部）。 */
    private fun shiftRight(pairs: List<Pair<Int, Int>>, n: Int): List<Pair<Int, Int>> {
        val size = pairs.size
        // Folds negative or oversized n into 0..size-1: with size 5, n = 1 gives 1, and n = -1
        // gives ((-1 % 5) + 5) % 5 = 4.
        val shift = ((n % size) + size) % size
        // A zero shift returns the same list instance, not a copy.
        if (shift == 0) return pairs
        val result = ArrayList<Pair<Int, Int>>(size)
        // Example with shift 1: the last pair, 1 to 6, moves to the front, giving [1 to 6, 2 to 7,
        // 3 to 8, 4 to 9, 5 to 0].
        result.addAll(pairs.subList(size - shift, size))
        result.addAll(pairs.subList(0, size - shift))
        return result
    }

    /** 官方数据覆盖的最后边界：结束日不晚于此日期的周期视为官方周期。 */
    private val LAST_OFFICIAL_END: LocalDate = LocalDate.of(2027, 3, 29)

    /**
     * 指定日期所属的 91 天轮换周期。
     * 锚点之前的日期返回 null。
     */
    fun periodFor(date: LocalDate): RotationPeriod? {
        val anchorStart = anchorStart()
        if (date.isBefore(anchorStart)) return null
        val offset = ChronoUnit.DAYS.between(anchorStart, date)
        // Whole periods elapsed since the anchor: a date 200 days after it gives period 2, with a
        // start 182 days after the anchor and an exclusive end at 273 days.
        val period = offset / PERIOD_DAYS
        val start = anchorStart.plusDays(period * PERIOD_DAYS)
        val endExclusive = start.plusDays(PERIOD_DAYS)
        val pairs = shiftRight(anchorPairs(), period.toInt())
        // 周期结束日不晚于官方边界才算官方周期
        val official = !endExclusive.isAfter(LAST_OFFICIAL_END)
        // With the built-in anchor, four periods span exactly 364 days, and the fourth ends
        // exclusively on LAST_OFFICIAL_END itself, so periods 0 to 3 are official and later ones
        // are not.
        return RotationPeriod(start, endExclusive, pairs, official)
    }

    /**
     * 一个 91 天轮换周期。
     * [weekdayPairs] 下标 0..4 对应周一..周五。
     */
    data class RotationPeriod(
        val start: LocalDate,
        val endExclusive: LocalDate,
        val weekdayPairs: List<Pair<Int, Int>>,
        /** 该周期是否在官方数据覆盖范围内。 */
        val official: Boolean
    )

    // ---- 法定节假日（不限行日）----

    private fun addRange(set: MutableSet<LocalDate>, from: LocalDate, to: LocalDate) {
        /**
         * Both ends are inclusive; if from is after to, nothing is added.
         */
        var d = from
        while (!d.isAfter(to)) { set.add(d); d = d.plusDays(1) }
    }

    /**
     * 某年节假日安排对应的公告 (年份, 编号)；无记录返回 null。
     */
    fun holidayDocYearAndNumber(year: Int): Pair<String, String>? = when (year) {
        // Keyed by the holiday year being asked about; the returned strings are fixed per year and
        // are not derived from the holiday set.
        2026 -> "2025" to "7"
        2027 -> "2026" to "10"
        else -> null
    }

    /** 内置的不限行节假日（2026、2027 年）。 */
    private val holidays: Set<LocalDate> = buildSet {
        // Each range includes both endpoints; single days further down are added directly.
        addRange(this, LocalDate.of(2026, 1, 1), LocalDate.of(2026, 1, 3))
        addRange(this, LocalDate.of(2026, 2, 15), LocalDate.of(2026, 2, 23))
        addRange(this, LocalDate.of(2026, 4, 4), LocalDate.of(2026, 4, 6))
        addRange(this, LocalDate.of(2026, 5, 1), LocalDate.of(2026, 5, 5))
        addRange(this, LocalDate.of(2026, 6, 19), LocalDate.of(2026, 6, 21))
        addRange(this, LocalDate.of(2026, 9, 25), LocalDate.of(2026, 9, 27))
        addRange(this, LocalDate.of(2026, 10, 1), LocalDate.of(2026, 10, 7))

        addRange(this, LocalDate.of(2027, 1, 1), LocalDate.of(2027, 1, 3))
        addRange(this, LocalDate.of(2027, 2, 5), LocalDate.of(2027, 2, 13))
        addRange(this, LocalDate.of(2027, 4, 3), LocalDate.of(2027, 4, 5))
        addRange(this, LocalDate.of(2027, 5, 1), LocalDate.of(2027, 5, 5))
        add(LocalDate.of(2027, 6, 9))
        add(LocalDate.of(2027, 9, 15))
        addRange(this, LocalDate.of(2027, 10, 1), LocalDate.of(2027, 10, 7))
    }

    /**
     * A fixed string exposed alongside holidayDocYearAndNumber; unlike that function, it does not
     * depend on any year argument.
     */
    val rotationDocYear: String = "2026"

    val rotationDocNumber: String = "5"

    /** 周一..周日的中文星期名。 */
    val WEEKDAY_CN = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

    /** 周一..周日的曜日字（月/火/水/木/金/土/日）。 */
    val WEEKDAY_YOUBI = listOf("月", "火", "水", "木", "金", "土", "日")

    /**
     * 某日的限行状态。判定顺序：周末 > 节假日 > 限行。
     */
    sealed class DayStatus {
        /** 限行：当日限行的两个尾号。 */
        data class Restricted(val pair: Pair<Int, Int>) : DayStatus()

        /** 周六、周日，不限行。 */
        object Weekend : DayStatus()

        /** 法定节假日，不限行。 */
        object Holiday : DayStatus()

        /** 日期早于锚点，尾号尚未确定。 */
        object ScheduleUnknown : DayStatus()
    }

    /** 当前北京时间日期。 */
    fun today(): LocalDate = LocalDate.now(BEIJING)

    /**
     * Single-digit months and days are not zero-padded.
     */
    val DATE_FORMAT_CN: DateTimeFormatter = DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)

    /**
     * 某日的限行状态。
     * 工作日若不在任何轮换周期内（早于锚点），返回 ScheduleUnknown。
     */
    fun statusOn(date: LocalDate): DayStatus = when {
        // Weekends are tested first, so a holiday that falls on Saturday or Sunday reports
        // Weekend, not Holiday.
        date.dayOfWeek == DayOfWeek.SATURDAY ||
            date.dayOfWeek == DayOfWeek.SUNDAY -> DayStatus.Weekend
        // Built-in and external holidays are both checked, so external data can only add
        // non-restricted days and never removes built-in ones.
        date in holidays || date in externalHolidays -> DayStatus.Holiday
        else -> {
            val period = periodFor(date) ?: return DayStatus.ScheduleUnknown
            // Only Monday to Friday reach here, so dayOfWeek.value - 1 stays in 0..4 for
            // weekdayPairs; ScheduleUnknown therefore appears only for weekdays before the anchor.
            DayStatus.Restricted(period.weekdayPairs[date.dayOfWeek.value - 1])
        }
    }

    /** 将一个尾号对格式化为「8 · 5」或「8 和 5」。 */
    fun pairTextSpaced(pair: Pair<Int, Int>): String = "${pair.first} · ${pair.second}"
    fun pairText(pair: Pair<Int, Int>): String = "${pair.first} 和 ${pair.second}"

    /** 中文星期名。 */
    fun weekdayCn(date: LocalDate): String = WEEKDAY_CN[date.dayOfWeek.value - 1]

    /** 曜日字（月 / 火 / 水 …）。 */
    fun youbiOf(date: LocalDate): String = WEEKDAY_YOUBI[date.dayOfWeek.value - 1]

    /**
     * 「大字」显示：限行日显示尾号对；其他日显示状态文字。
     */
    fun bigLineIsText(date: LocalDate): Boolean = statusOn(date) !is DayStatus.Restricted

    /**
     * A restricted day ignores prefix and shows the spaced pair, for example 8 · 5; every other
     * status gets prefix in front of its status text.
     */
    fun bigLineText(date: LocalDate, prefix: String): String = when (val s = statusOn(date)) {
        is DayStatus.Restricted -> pairTextSpaced(s.pair)
        DayStatus.Weekend -> prefix + "不限行"
        // Holiday shares the Weekend text, so callers cannot tell the two apart from this string
        // alone.
        DayStatus.Holiday -> prefix + "不限行"
        DayStatus.ScheduleUnknown -> prefix + "待公布"
    }

    /** 所有不限行日期：内置节假日 + 外部节假日。 */
    fun allHolidays(): Set<LocalDate> = holidays + externalHolidays

    /** 当前周期结束后的下一周期第一天；无所属周期时返回 null。 */
    fun nextPeriodStart(date: LocalDate): LocalDate? =
        periodFor(date)?.endExclusive
}

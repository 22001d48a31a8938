/*
 * Persists an official rotation window, per-year holiday sets and the outcome of the last refresh
 * attempt in one private SharedPreferences file. Dates are stored as ISO strings from
 * LocalDate.toString, and holidays as a sorted comma-joined list under year-suffixed keys; readers
 * parse them back and drop anything that fails. Writers stamp System.currentTimeMillis and use
 * apply(), so later reads in the same process see the new values at once. holidaysVerified ties
 * cached holidays to the source string that saveHolidays recorded, and deletes them when the
 * sources disagree.
 */
package com.telviren.bjrestrict.data

import android.content.Context
import android.content.SharedPreferences
import java.time.DayOfWeek
import java.time.LocalDate

/** Small persisted facts for the official Beijing rotation window and yearly holidays. */
object OfficialData {
    data class Rotation(
        val start: LocalDate,
        val endInclusive: LocalDate,
        val fetchedAt: Long,
        val source: String,
    ) {
        /**
         * A window counts only if it starts on a Monday and ends strictly later; a
         * Monday-to-same-Monday window is rejected.
         */
        val valid: Boolean get() = start.dayOfWeek == DayOfWeek.MONDAY && endInclusive.isAfter(start)
    }

    private const val PREFS = "official_data"
    private const val K_ROT_START = "rotation_start"
    private const val K_ROT_END = "rotation_end"
    private const val K_ROT_FETCHED = "rotation_fetched_at"
    private const val K_ROT_SOURCE = "rotation_source"
    private const val K_HOLIDAY_PREFIX = "holidays_"
    private const val K_HOLIDAY_FETCHED_PREFIX = "holidays_fetched_"
    private const val K_HOLIDAY_SOURCE_PREFIX = "holidays_source_"
    private const val K_LAST_CHECK = "last_check_at"
    private const val K_LAST_ERROR = "last_error"

    /**
     * Goes through the application context, so any Context a caller passes reaches the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun rotation(context: Context): Rotation? {
        val p = prefs(context)
        // If either bound was never saved, there is no window at all.
        val startRaw = p.getString(K_ROT_START, null) ?: return null
        val endRaw = p.getString(K_ROT_END, null) ?: return null
        // A date that fails to parse, or a window that fails `valid`, also yields null, so callers
        // never receive a malformed rotation.
        return runCatching {
            Rotation(
                start = LocalDate.parse(startRaw),
                endInclusive = LocalDate.parse(endRaw),
                fetchedAt = p.getLong(K_ROT_FETCHED, 0L),
                source = p.getString(K_ROT_SOURCE, "") ?: "",
            )
        }.getOrNull()?.takeIf { it.valid }
    }

    fun saveRotation(context: Context, start: LocalDate, endInclusive: LocalDate, source: String) {
        prefs(context).edit()
            .putString(K_ROT_START, start.toString())
            .putString(K_ROT_END, endInclusive.toString())
            .putLong(K_ROT_FETCHED, System.currentTimeMillis())
            .putString(K_ROT_SOURCE, source)
            .apply()
    }

    /**
     * A missing or blank entry gives an empty set, and bad items are skipped one by one: a stored
     * value with one good and one malformed item returns a one-element set.
     */
    fun holidays(context: Context, year: Int): Set<LocalDate> =
        prefs(context).getString(K_HOLIDAY_PREFIX + year, null)
            ?.takeIf { it.isNotBlank() }
            ?.split(',')
            ?.mapNotNull { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
            ?.toSet()
            ?: emptySet()

    /** Returns cached holidays only when they still match the currently effective source. */
    fun holidaysVerified(context: Context, year: Int, expectedSource: String?): Set<LocalDate> {
        val cached = holidays(context, year)
        if (cached.isEmpty()) return emptySet()
        val cachedSource = prefs(context).getString(K_HOLIDAY_SOURCE_PREFIX + year, null)
        // The cache is dropped only when both sources are known and differ. A null expected
        // source, or a cache saved without a source, keeps the cache. On a mismatch, clearHolidays
        // removes all three keys for the year.
        if (expectedSource != null && cachedSource != null && cachedSource != expectedSource) {
            clearHolidays(context, year)
            return emptySet()
        }
        return cached
    }

    fun holidaySource(context: Context, year: Int): String? =
        prefs(context).getString(K_HOLIDAY_SOURCE_PREFIX + year, null)

    fun holidayFetchedAt(context: Context, year: Int): Long =
        prefs(context).getLong(K_HOLIDAY_FETCHED_PREFIX + year, 0L)

    fun saveHolidays(context: Context, year: Int, days: Set<LocalDate>, source: String) {
        // Sorting keeps the stored string stable. An empty set is stored as an empty string, which
        // holidays() reads back as an empty set.
        prefs(context).edit()
            .putString(K_HOLIDAY_PREFIX + year, days.sorted().joinToString(",") { it.toString() })
            .putLong(K_HOLIDAY_FETCHED_PREFIX + year, System.currentTimeMillis())
            .putString(K_HOLIDAY_SOURCE_PREFIX + year, source)
            .apply()
    }

    fun clearHolidays(context: Context, year: Int) {
        prefs(context).edit()
            .remove(K_HOLIDAY_PREFIX + year)
            .remove(K_HOLIDAY_FETCHED_PREFIX + year)
            .remove(K_HOLIDAY_SOURCE_PREFIX + year)
            .apply()
    }

    /** Timestamp/error of the last official-data refresh attempt (success or failure). */
    fun lastCheckAt(context: Context): Long = prefs(context).getLong(K_LAST_CHECK, 0L)
    /**
     * A null error passed to markChecked removes this key, so after a successful check this
     * returns null.
     */
    fun lastError(context: Context): String? = prefs(context).getString(K_LAST_ERROR, null)

    /**
     * Call this after every refresh attempt, with null on success, so the check time and error
     * always describe the same attempt.
     */
    fun markChecked(context: Context, error: String?) {
        prefs(context).edit()
            .putLong(K_LAST_CHECK, System.currentTimeMillis())
            .putString(K_LAST_ERROR, error)
            .apply()
    }
}

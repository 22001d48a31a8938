/*
 * Checks that holidays and a rotation window stored through OfficialData reach Restriction once
 * OfficialDataLoader.load runs, and that clearing the "official_data" preferences and loading
 * again brings back the built-in schedule. Each load is what hands the stored or cleared state to
 * Restriction, so every group of assertions follows one.
 */
package com.telviren.bjrestrict.net

import com.telviren.bjrestrict.Restriction
import com.telviren.bjrestrict.Restriction.DayStatus
import com.telviren.bjrestrict.app
import com.telviren.bjrestrict.data.OfficialData
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfficialDataLoaderTest {
    @Test
    fun storedRotationAndHolidaysReachRestrictionUntilCleared() {
        val ctx = app()
        val year = RestrictionYears.current()
        // A weekday in March of the next year, which the built-in holidays never hold.
        val holiday = LocalDate.of(year + 1, 3, 1).with(TemporalAdjusters.firstInMonth(DayOfWeek.WEDNESDAY))
        // This Monday lies inside the stored window, which ends on 4 October; once the store is
        // cleared, the built-in period starts on this very day.
        val monday = LocalDate.of(2026, 9, 28)
        OfficialData.saveHolidays(ctx, year + 1, setOf(holiday), "notice")
        // One week after the built-in period start: the stored window keeps the earlier pairs a week longer.
        OfficialData.saveRotation(ctx, LocalDate.of(2026, 7, 6), LocalDate.of(2026, 10, 4), "list")
        OfficialDataLoader.load(ctx)
        assertEquals(DayStatus.Holiday, Restriction.statusOn(holiday))
        assertEquals(LocalDate.of(2026, 7, 6), Restriction.periodFor(monday)!!.start)
        assertEquals(DayStatus.Restricted(1 to 6), Restriction.statusOn(monday))

        // commit() writes synchronously, so the next load already sees an empty store.
        ctx.getSharedPreferences("official_data", 0).edit().clear().commit()
        OfficialDataLoader.load(ctx)
        assertEquals(monday, Restriction.periodFor(monday)!!.start)
        assertEquals(DayStatus.Restricted(5 to 0), Restriction.statusOn(monday))
        // With no stored holiday, the Wednesday falls back to weekday pair index 2, counting
        // Monday as 0.
        assertEquals(DayStatus.Restricted(Restriction.periodFor(holiday)!!.weekdayPairs[2]), Restriction.statusOn(holiday))
    }
}

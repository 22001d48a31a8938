package com.telviren.bjrestrict.net

import android.content.Context
import com.telviren.bjrestrict.Restriction
import com.telviren.bjrestrict.data.OfficialData

/** 把 OfficialFetcher 存下的官方数据交给 Restriction；没有存储时回退内置数据。 */
object OfficialDataLoader {
    fun load(context: Context) {
        val year = RestrictionYears.current()
        val holidays = OfficialData.holidays(context, year) + OfficialData.holidays(context, year + 1)
        Restriction.applyExternal(OfficialData.rotation(context)?.start, holidays)
    }
}

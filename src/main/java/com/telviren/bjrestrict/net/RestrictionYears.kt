/*
 * Returns the current calendar year in the Asia/Shanghai time zone.
 */
package com.telviren.bjrestrict.net

import java.time.LocalDate
import java.time.ZoneId

object RestrictionYears {
    fun current(): Int = LocalDate.now(ZoneId.of("Asia/Shanghai")).year
}

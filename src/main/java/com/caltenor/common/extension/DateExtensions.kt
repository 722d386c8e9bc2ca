/*
 * Zeroes the time fields of a Calendar in the given zone, so one instant can map to different days
 * in different zones.
 */
package com.caltenor.common.extension

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** Medianoche (00:00:00.000) del día de [date] en [timeZone]. */
fun getDateWithoutTime(date: Date, timeZone: TimeZone): Date =
    Calendar.getInstance(timeZone).apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

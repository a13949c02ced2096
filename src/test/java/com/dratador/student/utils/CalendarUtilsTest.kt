/*
 * Checks the duration and date helpers with fixed values. The date test parses and formats in the
 * default zone, so its round trips hold in whichever zone the run uses.
 */
package com.dratador.student.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.text.ParseException
import java.util.Date

class CalendarUtilsTest {
    @Test
    fun durationsAreSplitIntoTheirParts() {
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s. 90061000 ms is 25 h 1 min 1 s, or 1 day 1 h
        // 1 min. 120000 ms, when unpadded, drops its zero hour and zero second.
        assertEquals("1小时2分5秒", hourMinSecFromTimeWithoutZeroPadding(3725000))
        assertEquals("01小时02分05秒", hourMinSecFromTime(3725000))
        assertEquals("2分", hourMinSecFromTimeWithoutZeroPadding(120000))
        assertEquals("25小时01分01秒", hourMinSecFromTimeWithDoubleZero(90061000))
        assertEquals("01天01小时01分", dayHourMinute(90061000))
        // Negative input gives "0", and nineteen tenths of day round down to 1.
        assertEquals("0", dayHourMinute(-1))
        assertEquals(1, diffTime2diffDay(day * 19 / 10))
    }

    @Test
    fun datesAreParsedAndFormattedInTheLocalZone() {
        val midnight = formatStringToDate("2018年05月27日")
        assertEquals("2018年05月27日", dateToString(midnight))
        assertEquals("2018年05月27日", dateToString(midnight, " "))
        assertEquals("2018-05-27", dateToStr(Date(midnight)))
        assertEquals("2018年05月", dateToStrYM(Date(midnight)))
        val seconds = formatStringToDateWithFormat("2018-05-27 10:20:30", DATE_TIME_FORMAT) / 1000
        assertEquals(listOf("2018", "05", "27", "10:20:30"),
                listOf(dateYearFromTime(seconds), dateMonthFromTime(seconds), dateDayFromTime(seconds), dateHourFromTime(seconds)))
    }

    @Test
    fun unparsableTextIsRefused() {
        assertThrows(ParseException::class.java) { formatStringToDate("soon") }
        assertThrows(ParseException::class.java) { formatStringToDateWithFormat("soon", DATE_FORMAT2) }
    }
}

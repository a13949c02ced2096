/*
 * Formats timestamps and durations into Chinese-labelled date and time strings, and parses date
 * text back into milliseconds. Each call builds a new SimpleDateFormat with the default locale, so
 * no formatter is shared between calls. Functions named FromTime take seconds and multiply by
 * 1000, while the dateToString overloads and the duration formatters take milliseconds. The
 * duration formatters split a millisecond count with the second, minute, hour and day constants
 * and return "0" for negative input. They differ only in padding and in which zero parts they
 * drop.
 */
package com.dratador.student.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 标准的日期格式（带汉字）
 */
const val DATE_FORMAT = "yyyy年MM月dd日"
const val DATE_FORMAT2 = "yyyy-MM-dd"
const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
const val month = 31 * 24 * 60 * 60 * 1000L // 31天
const val year = month * 12 // 372天
/**
 * These duration constants are in milliseconds, and each one builds on the one before it.
 */
const val second = 1000L //1秒
const val minute = second * 60   //  1分钟
const val hour = minute * 60  //   1小时
const val day = hour * 24 //24小时

/**
 * 将标准时间格式只转换为日期
 */
fun dateToString(timestamp : Long): String {
    return dateToString(timestamp, DATE_FORMAT)
}

/**
 * 将标准时间转换为指定格式的日期字符串
 */
fun dateToString(timestamp : Long, pattern : String): String {
    val date = Date(timestamp)
    // A blank or whitespace-only pattern falls back to DATE_FORMAT.
    return if (pattern.isNotBlank()) {
        SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }else {
        SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(date)
    }
}
/**
 * 将标准日期格式(Date)转换为 yyyy-MM-dd 格式
 *
 */
fun dateToStr(dateDate : Date): String {
    return SimpleDateFormat(DATE_FORMAT2, Locale.getDefault()).format(dateDate)
}
/**
 * 将 Date 转换为年月格式
 *
 */
fun dateToStrYM(dateDate : Date): String {
    return SimpleDateFormat("yyyy年MM月", Locale.getDefault()).format(dateDate)
}


/**
 * 通过时间戳（秒）获取日
 */
fun dateDayFromTime(timestamp : Long): String {
    // Seconds become milliseconds for Date, and the day is read in the default time zone, so the
    // same timestamp can print different days on devices in different zones.
    return SimpleDateFormat("dd", Locale.getDefault()).format(Date(timestamp * 1000))
}

/**
 * 通过时间戳（秒）获取月份
 */
fun dateMonthFromTime(timestamp : Long): String {
    return SimpleDateFormat("MM", Locale.getDefault()).format(Date(timestamp * 1000))
}

/**
 * 通过时间戳（秒）获取时分秒
 */
fun dateHourFromTime(timestamp : Long): String {
    return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp * 1000))
}

/**
 * 通过时间戳（秒）获取年份
 */
fun dateYearFromTime(timestamp : Long): String {
    return SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(timestamp * 1000))
}


/**
 * 根据相差毫秒数生成 xx天xx小时xx分 格式
 */
fun dayHourMinute(diff : Long): String {
    var resultTime = ""
    if (diff < 0) {
        return "0"
    }
    // 将时间相差的毫秒数，转换为天数、小时、分钟等方便使用的数值
    val dDays = diff / day
    // Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second, giving dDays 1, dHours 1 and
    // dMinutes 1; the leftover second is dropped, so the result is 01天01小时01分.
    val dHours = (diff - dDays * day) / hour
    val dMinutes = (diff - dHours * hour - dDays * day) / minute


    // 将返回的数值处理成时间格式：xx天xx小时xx分
    val mDays = if (dDays < 10) "0$dDays" else "$dDays"
    val mHours = if (dHours < 10) "0$dHours" else "$dHours"
    val mMinutes = if (dMinutes < 10) "0$dMinutes" else "$dMinutes"
    // Parts equal to zero are omitted, so a diff under one minute yields no text at all.
    resultTime += if ("00" != mDays) "${mDays}天" else ""
    resultTime += if ("00" != mHours) "${mHours}小时" else ""
    resultTime += if ("00" != mMinutes) "${mMinutes}分" else ""

    return resultTime
}

/**
 * 时间戳 0 格式
 * */
fun hourMinSecFromTimeWithoutZeroPadding(diff: Long): String {
    var resultTime = ""
    if (diff < 0) {
        return "0"
    }

    // Example: 3725000 ms gives hours 1, minutes 2 and seconds 5, returned as 1小时2分5秒; zero parts
    // are left out and no part is padded.
    val hours = diff / hour
    val minutes = (diff - diff / hour * hour) / minute
    val seconds = (diff - diff / minute * minute) / second


    val mHours = hours.toString()
    val mMinutes = minutes.toString()
    val mSeconds = seconds.toString()
    resultTime += if ("0" != mHours) "${mHours}小时" else ""
    resultTime += if ("0" != mMinutes) "${mMinutes}分" else ""
    resultTime += if ("0" != mSeconds) "${mSeconds}秒" else ""
    return resultTime
}
/**
 * 时间戳 00 格式
 * */
fun hourMinSecFromTimeWithDoubleZero(diff: Long): String {
    var resultTime = ""
    if (diff < 0) {
        return "0"
    }
    val dHours = diff / hour
    val dMinutes = (diff - dHours * hour) / minute
    val dSeconds = (diff - dHours * hour - dMinutes * minute) / second

    // 处理格式：不足10的补0，超过10的不处理
    val mHours = if (dHours < 10) "0$dHours" else "$dHours"
    val mMinutes = if (dMinutes < 10) "0$dMinutes" else "$dMinutes"
    val mSeconds = if (dSeconds < 10) "0$dSeconds" else "$dSeconds"
    // 以时间格式来处理
    resultTime = "${mHours}小时${mMinutes}分${mSeconds}秒"
    return resultTime
}

/**
 * 根据毫秒数生成 xx小时xx分xx秒 格式，值为 00 的部分省略
 */
fun hourMinSecFromTime(diff: Long): String {
    var resultTime = ""
    if (diff < 0) {
        return "0"
    }
    val hours = diff / hour
    val minutes = (diff - diff / hour * hour) / minute
    val seconds = (diff - diff / minute * minute) / second

    val mHours = if (hours < 10) "0$hours" else "$hours"
    val mMinutes = if (minutes < 10) "0$minutes" else "$minutes"
    val mSeconds = if (seconds < 10) "0$seconds" else "$seconds"

    // Same split as the unpadded variant, but the non-zero parts are padded, so 3725000 ms gives
    // 01小时02分05秒.
    resultTime += if ("00" != mHours) "${mHours}小时" else ""
    resultTime += if ("00" != mMinutes) "${mMinutes}分" else ""
    resultTime += if ("00" != mSeconds) "${mSeconds}秒" else ""
    return resultTime
}

fun diffTime2diffDay(diff: Long): Int {
    // Truncates toward zero, so 129600000 ms (1.5 days) gives 1.
    return (diff / day).toInt()
}

/**
 * 获取系统当前时间戳(秒)
 */
fun sysCurrentTime(): Long {
    // Returns seconds, the unit the FromTime functions expect.
    return System.currentTimeMillis() / 1000
}

/**
 * 获得系统当前日期，返回文字格式日期（如2018年05月27日）
 */
fun sysCurrentDate(): String {
    return SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(Date())
}

/**
 * 获得系统当前日期，返回不带分隔符的纯数字日期（如20180527）
 */
fun sysCurrentDateYYYYMMdd(): String {
    return SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
}

/**
 * 获系统当前年份，返回文字格式日期（如2018）
 */
fun sysCurrentYear(): String {
    return SimpleDateFormat("yyyy", Locale.getDefault()).format(Date())
}

/**
 * 获取系统当前月份，返回文字格式日（如05）
 */
fun sysCurrentMonth(): String {
    return SimpleDateFormat("MM", Locale.getDefault()).format(Date())
}

/**
 * 获取系统当前具体的那一天，返回文字格式日（如27）
 */
fun sysCurrentDay(): String {
    return SimpleDateFormat("dd", Locale.getDefault()).format(Date())
}


/**
 * 根据传入的不同格式的时间文字串，返回对应的时间毫秒数
 */
fun formatStringToDateWithFormat(time: String, format: String): Long {
    // The result is milliseconds since the epoch, with the text read in the default time zone.
    val simpleDateFormat = SimpleDateFormat(format, Locale.getDefault())
    // Text that fails to parse is printed and its ParseException thrown to the caller.
    var date: Date? = Date()
    try {
        date = simpleDateFormat.parse(time)
    } catch (e: ParseException) {
        e.printStackTrace()
        throw e
    }

    return date!!.time
}

/**
 * 根据传入的文字时间串,返回时间毫秒数
 */
fun formatStringToDate(time: String): Long {
    // Accepts only DATE_FORMAT text; a ParseException is printed and rethrown, as in the variant
    // above.
    val simpleDateFormat = SimpleDateFormat(DATE_FORMAT, Locale.getDefault())
    var date: Date? = Date()
    try {
        date = simpleDateFormat.parse(time)
    } catch (e: ParseException) {
        e.printStackTrace()
        throw e
    }

    return date!!.time
}

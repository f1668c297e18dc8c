/*
 * Turns Dates into display strings chosen by language code, and parses strings back into Dates.
 * Each call builds a new SimpleDateFormat, so no formatter state is shared between calls.
 */
package com.ixrarix.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatUtil {

    fun toDateString(date: Date, language: String, format: String?): String {
        // A null format falls back to the dotted year-month-day pattern. The language only affects
        // localized text such as month or weekday names.
        val pattern = format ?: "yyyy.MM.dd"
        val dateFormat = SimpleDateFormat(pattern, Locale(language))

        var dateString = dateFormat.format(date)
        if (language == "zh") {
            // Removes every 周 character, so a weekday rendered as 周三 becomes 三.
            dateString = dateString.replace("周","")
        }
        return dateString
    }

    fun toDateString(date: Date, language: String): String {
        // vi shares the Russian locale with ru, and zh shares the Japanese pattern. Any other
        // code, including an empty one, falls through to US month-day-year order.
        val dateString = when (language) {
            "vi", "ru" -> {
                SimpleDateFormat("d, M, yyyy", Locale("ru", "RU")).format(date)
            }

            "ko" -> {
                // KOREA (yyyy년 M월 d일)
                SimpleDateFormat("yyyy년 M월 d일", Locale.KOREA).format(date)
            }

            "ja","zh" -> {
                // JAPAN (yyyy年 M月 d日)
                SimpleDateFormat("yyyy年 M月 d日", Locale.JAPAN).format(date)
            }

            else -> { // US (M, d, yyyy)
                SimpleDateFormat("M, d, yyyy", Locale.US).format(date)
            }
        }

        return dateString
    }

    fun stringToDate(date: String, format: String): Date? {
        // Uses the device's default locale. parse throws ParseException when the text does not
        // match the pattern, rather than returning null.
        val dateFormat = SimpleDateFormat(format)

        return dateFormat.parse(date)
    }

}

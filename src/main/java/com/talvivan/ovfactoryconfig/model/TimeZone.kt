/*
 * Moshi model of a server time zone record covering the GMT offset and daylight-saving rules, with
 * every field nullable and mutable. The DST start and end weekdays arrive as English day names,
 * and the two getters convert them to java.util.Calendar day constants through one shared lookup.
 */
package com.talvivan.ovfactoryconfig.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Calendar

@JsonClass(generateAdapter = true)
class TimeZone {
    @Json(name = "id")
    var id: Int? = null

    @Json(name = "name")
    var name: String? = null

    @Json(name = "tzinfo_id")
    var tzInfoId: String? = null

    @Json(name = "timezone_index")
    var timezoneIndex: Int? = null

    @Json(name = "has_dst")
    var hasDst: Boolean? = null

    @Json(name = "gmt_offset_seconds")
    var gmtOffsetSeconds: Int? = null

    @Json(name = "dst_start_month")
    var dstStartMonth: Int? = null

    @Json(name = "dst_start_month_week")
    var dstStartWeek: Int? = null

    @Json(name = "dst_start_week_day")
    var dstStartDay: String? = null

    @Json(name = "dst_start_hour")
    var dstStartHour: Int? = null

    @Json(name = "dst_start_change_amount_seconds")
    var dstStartChangeAmountSeconds: Int? = null

    @Json(name = "dst_end_month")
    var dstEndMonth: Int? = null

    @Json(name = "dst_end_month_week")
    var dstEndWeek: Int? = null

    @Json(name = "dst_end_week_day")
    var dstEndDay: String? = null

    @Json(name = "dst_end_hour")
    var dstEndHour: Int? = null

    @Json(name = "dst_end_change_amount_seconds")
    var dstEndChangeAmountSeconds: Int? = null

    @Json(name = "uses_dst")
    var usesDst: Boolean? = null

    /**
     * Matching is exact and case-sensitive: "Friday" gives Calendar.FRIDAY (6), while "friday" or
     * an unknown name falls back to Calendar.SUNDAY (1).
     */
    private fun dayNameToIndex(day: String): Int {
        return when (day) {
            "Sunday" -> Calendar.SUNDAY
            "Monday" -> Calendar.MONDAY
            "Tuesday" -> Calendar.TUESDAY
            "Wednesday" -> Calendar.WEDNESDAY
            "Thursday" -> Calendar.THURSDAY
            "Friday" -> Calendar.FRIDAY
            "Saturday" -> Calendar.SATURDAY
            else -> Calendar.SUNDAY
        }
    }

    /**
     * A missing start day also yields Calendar.SUNDAY, so a null, unknown or genuine Sunday value
     * cannot be told apart here.
     */
    fun getDstStartDayIndex(): Int {
        return dstStartDay?.let { dayNameToIndex(it) } ?: Calendar.SUNDAY
    }

    /**
     * Same fallback rules as the start day, applied to dstEndDay.
     */
    fun getDstEndDayIndex(): Int {
        return dstEndDay?.let { dayNameToIndex(it) } ?: Calendar.SUNDAY
    }
}

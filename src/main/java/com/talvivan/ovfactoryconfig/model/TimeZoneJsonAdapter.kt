/*
 * Maps the backend's time zone objects onto TimeZone, one property per snake_case key. fromJson
 * starts from a TimeZone() and sets each property as its key appears. A key that never appears
 * leaves whatever the constructor set, and a repeated key overwrites the earlier value. toJson
 * writes all seventeen keys in the same order as options.
 */
package com.talvivan.ovfactoryconfig.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Moshi JSON adapter for TimeZone. Every key is optional; a missing one leaves the property null.
 */
class TimeZoneJsonAdapter(moshi: Moshi) : JsonAdapter<TimeZone>() {
    /**
     * Key n here is branch n in fromJson. For example, "dst_start_week_day" is index 8 and goes to
     * dstStartDay. Inserting a key in the middle shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id",
        "name",
        "tzinfo_id",
        "timezone_index",
        "has_dst",
        "gmt_offset_seconds",
        "dst_start_month",
        "dst_start_month_week",
        "dst_start_week_day",
        "dst_start_hour",
        "dst_start_change_amount_seconds",
        "dst_end_month",
        "dst_end_month_week",
        "dst_end_week_day",
        "dst_end_hour",
        "dst_end_change_amount_seconds",
        "uses_dst"
    )
    /**
     * One nullable Int adapter serves every integer key; the "id" label only names it in error
     * text.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "id")
    /**
     * Shared by name, tzinfo_id and both week-day keys.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "name")
    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "hasDst")

    override fun fromJson(reader: JsonReader): TimeZone {
        // Building the object first lets each value be stored as soon as its key is read, with no
        // locals to hold them.
        val value = TimeZone()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> value.id = nullableIntAdapter.fromJson(reader)
                1 -> value.name = nullableStringAdapter.fromJson(reader)
                2 -> value.tzInfoId = nullableStringAdapter.fromJson(reader)
                3 -> value.timezoneIndex = nullableIntAdapter.fromJson(reader)
                // has_dst and uses_dst are separate keys stored in separate properties; neither is
                // derived from the other.
                4 -> value.hasDst = nullableBooleanAdapter.fromJson(reader)
                // The offset stays in seconds. For example, -18000 is stored as -18000 and is not
                // converted to hours.
                5 -> value.gmtOffsetSeconds = nullableIntAdapter.fromJson(reader)
                6 -> value.dstStartMonth = nullableIntAdapter.fromJson(reader)
                7 -> value.dstStartWeek = nullableIntAdapter.fromJson(reader)
                // The start week day is read as a string, while the month, week and hour are Ints.
                8 -> value.dstStartDay = nullableStringAdapter.fromJson(reader)
                9 -> value.dstStartHour = nullableIntAdapter.fromJson(reader)
                10 -> value.dstStartChangeAmountSeconds = nullableIntAdapter.fromJson(reader)
                11 -> value.dstEndMonth = nullableIntAdapter.fromJson(reader)
                12 -> value.dstEndWeek = nullableIntAdapter.fromJson(reader)
                13 -> value.dstEndDay = nullableStringAdapter.fromJson(reader)
                14 -> value.dstEndHour = nullableIntAdapter.fromJson(reader)
                15 -> value.dstEndChangeAmountSeconds = nullableIntAdapter.fromJson(reader)
                16 -> value.usesDst = nullableBooleanAdapter.fromJson(reader)
                -1 -> {
                    // Unknown names and their values are skipped, so extra backend fields don't
                    // fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return value
    }

    override fun toJson(writer: JsonWriter, value: TimeZone?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every property is written by name. With serializeNulls off, Moshi drops a name whose
        // value is null.
        writer.beginObject()
        writer.name("id")
        nullableIntAdapter.toJson(writer, value.id)
        writer.name("name")
        nullableStringAdapter.toJson(writer, value.name)
        writer.name("tzinfo_id")
        nullableStringAdapter.toJson(writer, value.tzInfoId)
        writer.name("timezone_index")
        nullableIntAdapter.toJson(writer, value.timezoneIndex)
        writer.name("has_dst")
        nullableBooleanAdapter.toJson(writer, value.hasDst)
        writer.name("gmt_offset_seconds")
        nullableIntAdapter.toJson(writer, value.gmtOffsetSeconds)
        writer.name("dst_start_month")
        nullableIntAdapter.toJson(writer, value.dstStartMonth)
        writer.name("dst_start_month_week")
        nullableIntAdapter.toJson(writer, value.dstStartWeek)
        writer.name("dst_start_week_day")
        nullableStringAdapter.toJson(writer, value.dstStartDay)
        writer.name("dst_start_hour")
        nullableIntAdapter.toJson(writer, value.dstStartHour)
        writer.name("dst_start_change_amount_seconds")
        nullableIntAdapter.toJson(writer, value.dstStartChangeAmountSeconds)
        writer.name("dst_end_month")
        nullableIntAdapter.toJson(writer, value.dstEndMonth)
        writer.name("dst_end_month_week")
        nullableIntAdapter.toJson(writer, value.dstEndWeek)
        writer.name("dst_end_week_day")
        nullableStringAdapter.toJson(writer, value.dstEndDay)
        writer.name("dst_end_hour")
        nullableIntAdapter.toJson(writer, value.dstEndHour)
        writer.name("dst_end_change_amount_seconds")
        nullableIntAdapter.toJson(writer, value.dstEndChangeAmountSeconds)
        // uses_dst is written last, matching its place at the end of options.
        writer.name("uses_dst")
        nullableBooleanAdapter.toJson(writer, value.usesDst)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(TimeZone)"
}

/*
 * Converts XRLogEntry to and from a JSON object whose only key is code, using Moshi's nullable Int
 * adapter for the value.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class XRLogEntryJsonAdapter(moshi: Moshi) : JsonAdapter<XRLogEntry>() {
    private val options: JsonReader.Options = JsonReader.Options.of("code")

    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(), "code")

    override fun toString(): String {
        return "GeneratedJsonAdapter(XRLogEntry)"
    }

    override fun fromJson(reader: JsonReader): XRLogEntry {
        var code: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys are skipped. If code is missing or null, the entry is built with a null
            // code. A repeated code key keeps the last value read.
            when (reader.selectName(options)) {
                -1 -> reader.skipName().also { reader.skipValue() }
                0 -> {
                    code = nullableIntAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()
        return XRLogEntry(code)
    }

    override fun toJson(writer: JsonWriter, value: XRLogEntry?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        nullableIntAdapter.toJson(writer, value.code)
        writer.endObject()
    }
}

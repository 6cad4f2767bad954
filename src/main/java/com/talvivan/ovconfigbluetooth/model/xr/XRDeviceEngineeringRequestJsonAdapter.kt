/*
 * Converts XRDeviceEngineeringRequest to and from a JSON object with the keys messageType,
 * protocolVersion, checkInCount and query. fromJson accepts the keys in any order, skips unknown
 * ones and fills absent fields from a default-constructed request. toJson writes all four keys in
 * a fixed order. Each field is read and written by its own delegate adapter, which is fetched once
 * from Moshi at construction.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Moshi JSON adapter for XRDeviceEngineeringRequest.
 */
class XRDeviceEngineeringRequestJsonAdapter(moshi: Moshi) : JsonAdapter<XRDeviceEngineeringRequest>() {
    /**
     * selectName returns this list's index, so 0 is messageType and 3 is query, and the when
     * branches in fromJson rely on this order; any other key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "messageType",
        "protocolVersion",
        "checkInCount",
        "query",
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "messageType")
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "protocolVersion")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "checkInCount")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "properties",
    )

    override fun fromJson(reader: JsonReader): XRDeviceEngineeringRequest {
        var messageType: String? = null
        var protocolVersion: Long? = null
        var checkInCount: Int? = null
        var properties: List<String>? = null
        // Both a missing key and an explicit JSON null leave the value null, and these flags tell
        // the two cases apart.
        var protocolVersionSet = false
        var propertiesSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, it is read again and the last value wins.
            when (reader.selectName(options)) {
                // Here an explicit null fails, while a missing key later takes the default.
                0 -> messageType = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'messageType' was null at ${reader.path}")

                1 -> {
                    protocolVersion = nullableLongAdapter.fromJson(reader)
                    protocolVersionSet = true
                }

                2 -> checkInCount = intAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'checkInCount' was null at ${reader.path}")

                3 -> {
                    properties = nullableListOfStringAdapter.fromJson(reader)
                    propertiesSet = true
                }

                -1 -> {
                    // The unknown key and its whole value, even a nested object, are skipped so
                    // the loop stays in step.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Example: {"protocolVersion":null} gives protocolVersion null with the thirteen default
        // query names, while {} gives protocolVersion 1.
        val defaults = XRDeviceEngineeringRequest()
        return XRDeviceEngineeringRequest(
            messageType = messageType ?: defaults.messageType,
            protocolVersion = if (protocolVersionSet) protocolVersion else defaults.protocolVersion,
            checkInCount = checkInCount ?: defaults.checkInCount,
            properties = if (propertiesSet) properties else defaults.properties,
        )
    }

    /**
     * A null request throws instead of writing JSON null. Whether a null protocolVersion or query
     * appears as JSON null depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value: XRDeviceEngineeringRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("messageType")
        stringAdapter.toJson(writer, value.messageType)
        writer.name("protocolVersion")
        nullableLongAdapter.toJson(writer, value.protocolVersion)
        writer.name("checkInCount")
        intAdapter.toJson(writer, value.checkInCount)
        // The properties field is written under "query", which is the key fromJson reads it back
        // from.
        writer.name("query")
        nullableListOfStringAdapter.toJson(writer, value.properties)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(XRDeviceEngineeringRequest)"
}

/*
 * Reads and writes XRDeviceGetRequest as a flat JSON object with four keys. Reading goes through
 * the object key by key, sends each known key to its field's delegate adapter and ignores the
 * rest. Keys that are never seen take their values from a fresh default request. Writing always
 * emits all four keys, from messageType through query.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Moshi JSON adapter for XRDeviceGetRequest.
 */
class XRDeviceGetRequestJsonAdapter(moshi: Moshi) : JsonAdapter<XRDeviceGetRequest>() {
    /**
     * The position in this list is the number selectName returns, and it must agree with the when
     * cases below; -1 means the key is not listed.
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

    override fun fromJson(reader: JsonReader): XRDeviceGetRequest {
        var messageType: String? = null
        var protocolVersion: Long? = null
        var checkInCount: Int? = null
        var properties: List<String>? = null
        // These flags mark keys that were present, so a JSON null read for either field is kept
        // and not replaced by the default.
        var protocolVersionSet = false
        var propertiesSet = false

        reader.beginObject()
        while (reader.hasNext()) {
            // When a key repeats, the later value overwrites the earlier one.
            when (reader.selectName(options)) {
                // A null messageType or checkInCount in the JSON throws at once with its path,
                // since those fields cannot hold null.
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
                    // Both the name and its value must be consumed before the next hasNext call.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Example: {"checkInCount":5} gives checkInCount 5, messageType "get", protocolVersion 1
        // and the sixteen default names, while "query":null gives properties null.
        val defaults = XRDeviceGetRequest()
        return XRDeviceGetRequest(
            messageType = messageType ?: defaults.messageType,
            protocolVersion = if (protocolVersionSet) protocolVersion else defaults.protocolVersion,
            checkInCount = checkInCount ?: defaults.checkInCount,
            properties = if (propertiesSet) properties else defaults.properties,
        )
    }

    /**
     * A null argument throws; the message points to nullSafe() for callers that need to write
     * nulls.
     */
    override fun toJson(writer: JsonWriter, value: XRDeviceGetRequest?) {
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
        // The Kotlin field properties is written under the wire name "query".
        writer.name("query")
        nullableListOfStringAdapter.toJson(writer, value.properties)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(XRDeviceGetRequest)"
}

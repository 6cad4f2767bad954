/*
 * Reads and writes XRInfoBoardEngineeringRequest with a Moshi JsonReader and JsonWriter, handing
 * each value to an adapter obtained from the Moshi instance. fromJson walks the object key by key
 * and records which of the four keys appeared. It then fills each missing one from a
 * default-constructed XRInfoBoardEngineeringRequest. toJson writes the same four keys in a fixed
 * order and puts the properties list under the key query, so the Kotlin name properties never
 * appears in the JSON.
 */
package com.talvivan.ovconfigbluetooth.model.xr

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class XRInfoBoardEngineeringRequestJsonAdapter(moshi: Moshi) : JsonAdapter<XRInfoBoardEngineeringRequest>() {
    /**
     * selectName returns an index into this list, so the order here must match the when branches 0
     * to 3 in fromJson. The entry query is the JSON name of properties.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("messageType", "protocolVersion", "checkInCount",
                                                                    "query")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "messageType")
    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "protocolVersion")
    /**
     * The primitive int type gives an adapter that rejects a JSON null, unlike the boxed Long
     * above. So protocolVersion may arrive as null but checkInCount may not.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(), "checkInCount")
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "properties")

    override fun toString(): String {
        return "GeneratedJsonAdapter(XRInfoBoardEngineeringRequest)"
    }

    override fun fromJson(reader: JsonReader): XRInfoBoardEngineeringRequest {
        var messageType: String? = null
        var protocolVersion: Long? = null
        var checkInCount: Int? = null
        var properties: List<String>? = null
        var messageType_set = false
        var protocolVersion_set = false
        var checkInCount_set = false
        var properties_set = false
        reader.beginObject()
        while (reader.hasNext()) {
            // -1 means the key is not in options. Both its name and its value are skipped, so
            // unknown keys are ignored.
            when (reader.selectName(options)) {
                -1 -> reader.skipName().also { reader.skipValue() }
                0 -> {
                    messageType = stringAdapter.fromJson(reader)
                    messageType_set = true
                    if (messageType == null)
                        throw JsonDataException("Non-null value 'messageType' was null at ${reader.path}")
                }
                1 -> {
                    protocolVersion = nullableLongAdapter.fromJson(reader)
                    protocolVersion_set = true
                }
                2 -> {
                    checkInCount = intAdapter.fromJson(reader)
                    checkInCount_set = true
                    if (checkInCount == null)
                        throw JsonDataException("Non-null value 'checkInCount' was null at ${reader.path}")
                }
                3 -> {
                    properties = nullableListOfStringAdapter.fromJson(reader)
                    properties_set = true
                }
            }
        }
        reader.endObject()
        // The _set flags tell an absent key from one sent as null. For {"protocolVersion":null}
        // the result has protocolVersion null, while {} gives the default 1. Absent messageType
        // and checkInCount fall back to "get" and 0.
        return XRInfoBoardEngineeringRequest().copy(
                messageType = if (messageType_set) messageType!! else XRInfoBoardEngineeringRequest().messageType,
                protocolVersion =
                    if (protocolVersion_set) protocolVersion else XRInfoBoardEngineeringRequest().protocolVersion,
                checkInCount = if (checkInCount_set) checkInCount!! else XRInfoBoardEngineeringRequest().checkInCount,
                properties = if (properties_set) properties else XRInfoBoardEngineeringRequest().properties
                                                   )
    }

    override fun toJson(writer: JsonWriter, value: XRInfoBoardEngineeringRequest?) {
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
        writer.name("query")
        nullableListOfStringAdapter.toJson(writer, value.properties)
        writer.endObject()
    }
}

/*
 * Converts DeviceConfig to and from a JSON object holding two strings, modelType and macAddress.
 * fromJson reads keys in any order, skips unknown ones, and builds a DeviceConfig from whatever it
 * found. toJson always writes both names and emits JSON null for absent values.
 */
package com.talvivan.ovconfigbluetooth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DeviceConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceConfig>() {

    /**
     * Positions here are the selectName results in fromJson: 0 is modelType and 1 is macAddress,
     * so the list and the when branches must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("modelType", "macAddress")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "modelType")

    override fun fromJson(reader: JsonReader): DeviceConfig? {
        var mModelType: String? = null
        var mMacAddress: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> mModelType = nullableStringAdapter.fromJson(reader)
                1 -> mMacAddress = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing key and an explicit JSON null both give null here; for example
        // {"modelType":"X"} yields DeviceConfig("X", null).
        return DeviceConfig(mModelType, mMacAddress)
    }

    override fun toJson(writer: JsonWriter, value: DeviceConfig?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("modelType")
        nullableStringAdapter.toJson(writer, value.modelType)
        writer.name("macAddress")
        nullableStringAdapter.toJson(writer, value.macAddress)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(" + "DeviceConfig" + ")"
}

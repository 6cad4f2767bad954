/*
 * Reads and writes DeviceModel.ChannelUnits as a JSON object with precision and
 * sensor_type_unit_id, both read through one long adapter. fromJson starts from a default
 * ChannelUnits() and overwrites only the fields that appeared, and toJson writes both keys every
 * time.
 */
package com.talvivan.ovconfigbluetooth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class DeviceModel_ChannelUnitsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceModel.ChannelUnits>() {

    private val options: JsonReader.Options = JsonReader.Options.of("precision", "sensor_type_unit_id")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "precision")

    override fun fromJson(reader: JsonReader): DeviceModel.ChannelUnits? {
        var mPrecision: Long? = null
        var mSensorTypeUnitId: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for either field throws a JsonDataException naming the field and
                // reader.path rather than keeping the default.
                0 -> mPrecision = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'precision' was null at ${reader.path}")
                1 -> mSensorTypeUnitId = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sensorTypeUnitId' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = DeviceModel.ChannelUnits()
        // For {"precision":2} the result has precision 2, and sensorTypeUnitId keeps the value set
        // by the no-argument constructor.
        result.precision = mPrecision ?: result.precision
        result.sensorTypeUnitId = mSensorTypeUnitId ?: result.sensorTypeUnitId
        return result
    }

    override fun toJson(writer: JsonWriter, value: DeviceModel.ChannelUnits?) {
        // Callers that might hold a null ChannelUnits must go through nullSafe().
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("precision")
        longAdapter.toJson(writer, value.precision)
        writer.name("sensor_type_unit_id")
        longAdapter.toJson(writer, value.sensorTypeUnitId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(" + "DeviceModel.ChannelUnits" + ")"
}

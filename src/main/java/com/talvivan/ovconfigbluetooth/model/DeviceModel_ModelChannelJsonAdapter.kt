/*
 * Maps DeviceModel.ModelChannel to JSON, where the channelUnits property travels under the key
 * model_channel_units next to id and sensor_type_id. The nested list goes through a
 * List<DeviceModel.ChannelUnits> adapter from the shared Moshi instance, so each element is
 * handled by the ChannelUnits adapter that instance resolves. fromJson fills a default
 * ModelChannel() with the keys it found, and toJson writes all three keys.
 */
package com.talvivan.ovconfigbluetooth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class DeviceModel_ModelChannelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceModel.ModelChannel>() {

    /**
     * Branch 0 in fromJson is model_channel_units, 1 is id and 2 is sensor_type_id; this order and
     * the when branches must stay in step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("model_channel_units", "id", "sensor_type_id")

    private val nullableListOfChannelUnitsAdapter: JsonAdapter<List<DeviceModel.ChannelUnits>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, DeviceModel.ChannelUnits::class.java), emptySet(), "channelUnits")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")

    override fun fromJson(reader: JsonReader): DeviceModel.ModelChannel? {
        var mChannelUnits: List<DeviceModel.ChannelUnits>? = null
        // The flag lets an explicit "model_channel_units": null clear the list, while a missing
        // key keeps the constructor's value.
        var channelUnits_set: Boolean = false
        var mId: Long? = null
        var mSensorTypeId: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    mChannelUnits = nullableListOfChannelUnitsAdapter.fromJson(reader)
                    channelUnits_set = true
                }
                // id and sensor_type_id may be left out but not set to null; a null throws
                // JsonDataException with the reader path.
                1 -> mId = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                2 -> mSensorTypeId = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'sensorTypeId' was null at ${reader.path}")
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = DeviceModel.ModelChannel()
        if (channelUnits_set) {
            result.channelUnits = mChannelUnits
        }
        // Absent longs fall back to the default instance's values rather than to zero.
        result.id = mId ?: result.id
        result.sensorTypeId = mSensorTypeId ?: result.sensorTypeId
        return result
    }

    override fun toJson(writer: JsonWriter, value: DeviceModel.ModelChannel?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("model_channel_units")
        nullableListOfChannelUnitsAdapter.toJson(writer, value.channelUnits)
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("sensor_type_id")
        longAdapter.toJson(writer, value.sensorTypeId)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(" + "DeviceModel.ModelChannel" + ")"
}

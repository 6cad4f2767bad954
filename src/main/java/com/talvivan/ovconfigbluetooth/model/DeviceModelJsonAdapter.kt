/*
 * Maps DeviceModel to and from a snake_case JSON object, handing the nested channel list to a
 * List<DeviceModel.ModelChannel> adapter taken from the same Moshi instance. fromJson first
 * gathers values into locals, then copies them onto a fresh DeviceModel(), so fields absent from
 * the JSON keep whatever that constructor set. toJson writes all seven keys in a fixed order.
 */
package com.talvivan.ovconfigbluetooth.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class DeviceModelJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceModel>() {

    /**
     * Each index is a selectName result in fromJson, from code at 0 through sensor_code at 6;
     * reordering this list without the when branches would swap fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "description", "has_ethernet", "has_wifi", "id", "model_channels", "sensor_code")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "code")

    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "hasEthernet")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "id")

    private val nullableListOfModelChannelAdapter: JsonAdapter<List<DeviceModel.ModelChannel>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, DeviceModel.ModelChannel::class.java), emptySet(), "modelChannels")

    override fun fromJson(reader: JsonReader): DeviceModel? {
        var mCode: String? = null
        // The _set flags separate a missing key from a key holding null: only a present key
        // overwrites the default, so {"code":null} clears code, while leaving code out keeps the
        // constructor's value.
        var code_set: Boolean = false
        var mDescription: String? = null
        var description_set: Boolean = false
        // Non-nullable fields need no flag, because a present JSON null throws, so a null local
        // can only mean the key never appeared.
        var mHasEthernet: Boolean? = null
        var mHasWifi: Boolean? = null
        var mId: Long? = null
        var mModelChannels: List<DeviceModel.ModelChannel>? = null
        var modelChannels_set: Boolean = false
        var mSensorCode: String? = null
        var sensorCode_set: Boolean = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    mCode = nullableStringAdapter.fromJson(reader)
                    code_set = true
                }
                1 -> {
                    mDescription = nullableStringAdapter.fromJson(reader)
                    description_set = true
                }
                // A null for has_ethernet, has_wifi or id ends in a JsonDataException that names
                // the field and reader.path, instead of a null property.
                2 -> mHasEthernet = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'hasEthernet' was null at ${reader.path}")
                3 -> mHasWifi = booleanAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'hasWifi' was null at ${reader.path}")
                4 -> mId = longAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'id' was null at ${reader.path}")
                5 -> {
                    mModelChannels = nullableListOfModelChannelAdapter.fromJson(reader)
                    modelChannels_set = true
                }
                6 -> {
                    mSensorCode = nullableStringAdapter.fromJson(reader)
                    sensorCode_set = true
                }
                -1 -> {
                    // An unknown key has both its name and its value consumed so the loop can move
                    // to the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = DeviceModel()
        if (code_set) {
            result.code = mCode
        }
        if (description_set) {
            result.description = mDescription
        }
        // The Elvis falls back to the default instance's own value; JSON with no id key leaves
        // result.id at whatever DeviceModel() set.
        result.hasEthernet = mHasEthernet ?: result.hasEthernet
        result.hasWifi = mHasWifi ?: result.hasWifi
        result.id = mId ?: result.id
        if (modelChannels_set) {
            result.modelChannels = mModelChannels
        }
        if (sensorCode_set) {
            result.sensorCode = mSensorCode
        }
        return result
    }

    override fun toJson(writer: JsonWriter, value: DeviceModel?) {
        // toJson refuses null outright; a caller that may pass null needs the nullSafe() wrapper,
        // which writes JSON null instead.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        nullableStringAdapter.toJson(writer, value.code)
        writer.name("description")
        nullableStringAdapter.toJson(writer, value.description)
        writer.name("has_ethernet")
        booleanAdapter.toJson(writer, value.hasEthernet)
        writer.name("has_wifi")
        booleanAdapter.toJson(writer, value.hasWifi)
        writer.name("id")
        longAdapter.toJson(writer, value.id)
        writer.name("model_channels")
        nullableListOfModelChannelAdapter.toJson(writer, value.modelChannels)
        writer.name("sensor_code")
        nullableStringAdapter.toJson(writer, value.sensorCode)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(" + "DeviceModel" + ")"
}

/*
 * Converts ChipArchitecture to and from a JSON object with the keys id and code, both optional and
 * nullable. fromJson switches on the key's position in options, skips unknown keys and leaves
 * missing ones null. toJson writes both keys in the same order.
 */
package com.talvivan.ovfactoryconfig.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Moshi JSON adapter for ChipArchitecture.
 */
class ChipArchitectureJsonAdapter(moshi: Moshi) : JsonAdapter<ChipArchitecture>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "code")
    /**
     * javaObjectType asks for a boxed Long, so a JSON null reads as null instead of failing as a
     * primitive would.
     */
    private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType, emptySet(), "id")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "code")

    override fun fromJson(reader: JsonReader): ChipArchitecture {
        var id: Long? = null
        var code: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A duplicate id key overwrites the earlier value, since each occurrence is
                // assigned again.
                0 -> id = nullableLongAdapter.fromJson(reader)
                1 -> code = nullableStringAdapter.fromJson(reader)
                -1 -> {
                    // Names not in options are skipped along with their values.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ChipArchitecture(id, code)
    }

    override fun toJson(writer: JsonWriter, value: ChipArchitecture?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // A null id or code is dropped from the output unless the writer has serializeNulls on.
        writer.beginObject()
        writer.name("id")
        nullableLongAdapter.toJson(writer, value.id)
        writer.name("code")
        nullableStringAdapter.toJson(writer, value.code)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(ChipArchitecture)"
}

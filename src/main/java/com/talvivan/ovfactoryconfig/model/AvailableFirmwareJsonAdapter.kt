/*
 * Reads and writes AvailableFirmware as a JSON object whose three keys are matched by position in
 * one Options table. fromJson switches on that position and skips unknown keys. Version must end
 * up non-null; the file URL and the architecture list may be absent or null. The list goes through
 * the Moshi adapter for List<ChipArchitecture>.
 */
package com.talvivan.ovfactoryconfig.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Moshi JSON adapter for AvailableFirmware. A missing or null version_number fails the parse.
 */
class AvailableFirmwareJsonAdapter(moshi: Moshi) : JsonAdapter<AvailableFirmware>() {
    /**
     * Order matters: selectName returns the key's position in this list, and the when branches in
     * fromJson rely on those numbers.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("version_number", "firmware_image_url", "chip_architectures")
    /**
     * The third argument only names the property in Moshi's error messages.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "version")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "fileUrl")
    private val nullableListOfChipArchitectureAdapter: JsonAdapter<List<ChipArchitecture>?> = moshi.adapter(
        Types.newParameterizedType(List::class.java, ChipArchitecture::class.java), emptySet(), "architectures"
    )

    override fun fromJson(reader: JsonReader): AvailableFirmware {
        var version: String? = null
        var fileUrl: String? = null
        var architectures: List<ChipArchitecture>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Throws at the key itself, so an explicit null gives this error and its path
                // instead of the missing-key error below.
                0 -> version = stringAdapter.fromJson(reader)
                    ?: throw JsonDataException("Non-null value 'version' was null at ${reader.path}")
                1 -> fileUrl = nullableStringAdapter.fromJson(reader)
                2 -> architectures = nullableListOfChipArchitectureAdapter.fromJson(reader)
                -1 -> {
                    // -1 means a name not in options: skipName then skipValue drop the pair, so an
                    // extra key such as "notes" is ignored.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If version_number never appeared, version is still null and this throws. fileUrl and
        // architectures are simply left null.
        return AvailableFirmware(
            version ?: throw JsonDataException("Required value 'version' missing at ${reader.path}"),
            fileUrl,
            architectures
        )
    }

    override fun toJson(writer: JsonWriter, value: AvailableFirmware?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // All three names are written in order. With the writer's serializeNulls off, Moshi leaves
        // out a null value together with its name.
        writer.beginObject()
        writer.name("version_number")
        stringAdapter.toJson(writer, value.version)
        writer.name("firmware_image_url")
        nullableStringAdapter.toJson(writer, value.fileUrl)
        writer.name("chip_architectures")
        nullableListOfChipArchitectureAdapter.toJson(writer, value.architectures)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(AvailableFirmware)"
}

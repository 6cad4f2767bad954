/*
 * Holds a device's model type and MAC address; both are set once through the constructor, whose
 * @Json names tie the JSON keys modelType and macAddress to its arguments, and have no setters.
 */
package com.talvivan.ovconfigbluetooth.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

@JsonClass(generateAdapter = true)
public class DeviceConfig {


    public DeviceConfig(@Json(name="modelType") String modelType, @Json(name="macAddress") String macAddress) {
        this.macAddress = macAddress;
        this.modelType = modelType;
    }

    private final String modelType;
    private final String macAddress;

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getModelType() {
        return this.modelType;
    }
}

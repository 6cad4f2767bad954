/*
 * Holds a device model read from JSON, where the @Json names map snake_case keys such as has_wifi
 * and model_channels onto camelCase fields. The data nests three levels: the model lists
 * ModelChannel entries, and each channel lists ChannelUnits, each pairing a sensor type unit id
 * with a precision. All three classes are mutable, with one getter and one setter per field and no
 * logic beyond storing values.
 */
package com.talvivan.ovconfigbluetooth.model;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonClass;

import java.util.List;

/**
 * Until a setter or the JSON adapter fills them, id is 0, both flags are false and the reference
 * fields are null, by Java's defaults for fields.
 */
@JsonClass(
   generateAdapter = true
)
public final class DeviceModel {
   @Json(
      name = "id"
   )
   private long id;
   @Json(
      name = "code"
   )
   private String code;
   @Json(
      name = "sensor_code"
   )
   private String sensorCode;
   @Json(
      name = "description"
   )
   private String description;
   @Json(
      name = "has_ethernet"
   )
   private boolean hasEthernet;
   @Json(
      name = "has_wifi"
   )
   private boolean hasWifi;
   @Json(
      name = "model_channels"
   )
   private List<ModelChannel> modelChannels;

   public final String getCode() {
      return this.code;
   }

   public final String getDescription() {
      return this.description;
   }

   public final boolean getHasEthernet() {
      return this.hasEthernet;
   }

   public final boolean getHasWifi() {
      return this.hasWifi;
   }

   public final long getId() {
      return this.id;
   }

   /**
    * Returns the stored list itself, not a copy, so changes a caller makes through it show up in
    * this model.
    */
   public final List<ModelChannel> getModelChannels() {
      return this.modelChannels;
   }

   public final String getSensorCode() {
      return this.sensorCode;
   }

   public final void setCode(String code) {
      this.code = code;
   }

   public final void setDescription(String description) {
      this.description = description;
   }

   public final void setHasEthernet(boolean hasEthernet) {
      this.hasEthernet = hasEthernet;
   }

   public final void setHasWifi(boolean hasWifi) {
      this.hasWifi = hasWifi;
   }

   public final void setId(long id) {
      this.id = id;
   }

   public final void setModelChannels(List<ModelChannel> modelChannels) {
      this.modelChannels = modelChannels;
   }

   public final void setSensorCode(String sensorCode) {
      this.sensorCode = sensorCode;
   }

   /**
    * One unit option of a channel; precision is kept as a long like the ids, and nothing here
    * limits its range.
    */
   @JsonClass(
      generateAdapter = true
   )
   public static final class ChannelUnits {
      @Json(
         name = "sensor_type_unit_id"
      )
      private long sensorTypeUnitId;
      @Json(
         name = "precision"
      )
      private long precision;

      public final long getSensorTypeUnitId() {
         return this.sensorTypeUnitId;
      }

      public final long getPrecision() {
         return this.precision;
      }

      public final void setPrecision(long precision) {
         this.precision = precision;
      }

      public final void setSensorTypeUnitId(long sensorTypeUnitId) {
         this.sensorTypeUnitId = sensorTypeUnitId;
      }
   }

   @JsonClass(
      generateAdapter = true
   )
   public static final class ModelChannel {
      @Json(
         name = "id"
      )
      private long id;
      @Json(
         name = "sensor_type_id"
      )
      private long sensorTypeId;
      /**
       * Read from model_channel_units, so the JSON key differs from the field name channelUnits;
       * the getter hands back this same list without copying.
       */
      @Json(
         name = "model_channel_units"
      )
      private List<ChannelUnits> channelUnits;

      public final List<ChannelUnits> getChannelUnits() {
         return this.channelUnits;
      }

      public final long getId() {
         return this.id;
      }

      public final long getSensorTypeId() {
         return this.sensorTypeId;
      }

      public final void setChannelUnits(List<ChannelUnits> channelUnits) {
         this.channelUnits = channelUnits;
      }

      public final void setId(long id) {
         this.id = id;
      }

      public final void setSensorTypeId(long sensorTypeId) {
         this.sensorTypeId = sensorTypeId;
      }
   }
}

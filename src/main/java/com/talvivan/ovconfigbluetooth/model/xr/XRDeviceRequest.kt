package com.talvivan.ovconfigbluetooth.model.xr

/**
 * A message to or from an XR device. XRDeviceRequestAdapter turns it into the flat wire form
 * XRDeviceRequestJson and back.
 */
data class XRDeviceRequest(
    val messageType: String?,
    val protocolVersion: Long? = 1,
    val status: String? = null,
    val device: DeviceConfig? = null,
    val query: List<String>? = null,
    val statusLog: List<XRLogEntry>? = null,
    val data: String? = null
)

/*
 * Pairs a command type with an untyped payload, so reading data needs a cast chosen by the command
 * type it arrives with.
 */
package com.talvivan.ovconfigbluetooth.model

data class BluetoothCommand(val command:CommandType, val data:Any) {
    enum class CommandType {
        NONE,
        WRITE_DATA,
        READ_DATA,
        CONNECT,
        DISCOVER_SERVICES,
        DEVICE_READY,
        DISCONNECTED,
        ERROR,
        RECEIVED_DATA,
        FIRMWARE_UPDATE_FINISHED,
        START_FIRMWARE_UPDATE,
        REBOOT_DEVICE,
        NTP_REBOOT_FINISHED,
        MANUAL_CHECK_IN,
        DEVICE_FIRMWARE_UPDATE_STARTED,
        LOG_MESSAGE,
    }
}

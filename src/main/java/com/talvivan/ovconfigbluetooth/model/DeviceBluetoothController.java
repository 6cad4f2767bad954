package com.talvivan.ovconfigbluetooth.model;

/**
 * What the GATT backend reports to its owner. getLogTag() is the tag to log under.
 */
public interface DeviceBluetoothController {

    void onError(String error);

    void onDataReceived(String data);

    void onDeviceReady();

    void onFirmwareUpdateStarted();

    void requestMtu();

    void onChunkWritten();

    void closeConnection();

    void onLog(String message);


    String getLogTag();
}

package com.talvivan.ovconfigbluetooth.model;

/**
 * setAddress takes a MAC address string, and the status is returned as plain text.
 */
public interface DeviceBluetoothController {

    void setAddress(String macAddress);

    void setDeviceName(String deviceName);

    void connect();

    void disconnect();

    void reset();

    void startScan();

    void stopScan();

    void sendCommand(String command);


    String getStatus();
}

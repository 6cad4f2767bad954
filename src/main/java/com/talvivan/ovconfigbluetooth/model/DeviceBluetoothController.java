package com.talvivan.ovconfigbluetooth.model;

/**
 * What the GATT backend reports to its owner. The names do not say what each call means:
 * setAddress(error) reports an error text, setDeviceName(data) a message received from the
 * device, connect() that the device is ready, disconnect() that the device started its firmware
 * update, reset() asks for the MTU, startScan() tells that a chunk was written, stopScan() drops
 * the link and sendCommand(message) passes on a log message. getLogTag() is the tag to log under.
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


    String getLogTag();
}

/*
 * Hands a DeviceListFragment its BleManager by writing it straight into the fragment's
 * bluetoothService field.
 */
package app.ble.core.devicelist;

import app.ble.BleManager;
import app.devicelist.DeviceListFragment;

public final class DeviceListFragmentInjector {
   public static void setBluetoothService(DeviceListFragment fragment, BleManager bleClient) {
      fragment.bluetoothService = bleClient;
   }
}

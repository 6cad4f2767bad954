package app.ble.core.devicelist;

import app.ble.BleManager;
import app.devicelist.DeviceListFragment;

public final class DeviceListFragmentInjector {
   public static void setBleClient(DeviceListFragment fragment, BleManager bleClient) {
      fragment.bluetoothService = bleClient;
   }
}
